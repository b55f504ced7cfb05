// Engine stand-in: the image share API of the engine SDK (a picture sent to the peer of a call).
// The shares live in CallEngine; events reach subscribers through the main Looper.
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

public class ImageShareAPI {

    public interface EventImageShareStateChangedCallback {
        void onEventImageShareStateChanged(FileTransferInfo fileTransferInfo);
    }

    public interface EventImageShareProgressCallback {
        void onEventImageShareProgress(int id, long total, long transferred);
    }

    public static void subscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback cb) {
        CallEngine.get().imageShareListeners.add(cb);
    }

    public static void unsubscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback cb) {
        CallEngine.get().imageShareListeners.remove(cb);
    }

    public static void subscribeImageShareProgressEvent(EventImageShareProgressCallback cb) {
        CallEngine.get().imageShareProgressListeners.add(cb);
    }

    public static void startImageShare(URI peer, FileStorePath file, FileStorePath thumbnail) {
        CallEngine.get().startImageShare(peer, file, thumbnail);
    }

    public static void acceptImageShare(int id) {
        CallEngine.get().answerImageShare(id, true);
    }

    public static void rejectImageShare(int id) {
        CallEngine.get().answerImageShare(id, false);
    }

    public static void terminateImageShare(int id) {
        CallEngine.get().terminateImageShare(id);
    }

    public static void setImageShareDisplayed(int id) {
        CallEngine.get().setImageShareDisplayed(id);
    }
}
