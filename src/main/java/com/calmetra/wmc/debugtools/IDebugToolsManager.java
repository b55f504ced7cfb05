/*
 * Contract for collecting debug files, zipping them for email, controlling packet capture and
 * handling uncaught exceptions; DebugToolsManagerImpl implements it.
 */
package com.calmetra.wmc.debugtools;

import android.net.Uri;

import java.util.List;

public interface IDebugToolsManager {

    DebugToolsOperationResult getFilesToCompress();

    Uri getZipInfoToEmail(List<String> filesToCompress);

    void extractAppInfo();

    void startPcapCapture();

    void stopPcapCapture();

    boolean isPcapCaptureRunning();

    String getPcapsPath();

    boolean hasPcapFilesInSdCard();

    void handleUncaughtException(Throwable ex);
}
