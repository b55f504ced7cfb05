package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.FileTransferInfo;

/**
 * Call composer upload action listener
 */
public interface ICallComposerUploadAction {

    /**
     * Method called when a Call Composer photo upload request message arrives
     *
     * @param id        ID
     * @param path      Path
     */
    void onPhotoUploadRequest(String id, String path);

    /**
     * Method called when a Call Composer photo upload starts
     *
     * @param id        ID
     * @param extension Extension
     */
    void onPhotoUploadStart(String id, String extension);

    /**
     * Method called during the Call Composer photo upload progress
     *
     * @param transferred Call Composer photo upload total bytes transferred
     */
    void onPhotoUploadProgress(long transferred);

    /**
     * Method called when the Call Composer photo upload is completed
     *
     * @param id   ID
     * @param info Information
     * @param ok   Is callbacks subscribed?
     */
    void onPhotoUploadComplete(String id, FileTransferInfo info, boolean ok);
}
