// Engine stand-in: the video share API of the engine SDK (live video sent to the peer of a call).
// The shares live in CallEngine; events reach subscribers through the main Looper.
package com.dortatra.wcl;

public class VideoShareAPI {

    public interface MakeVideoShareCallback {
        void onMakeVideoShare(boolean success);
    }

    public interface EventVideoShareStateChangedCallback {
        void onVideoShareStateChanged(VideoShare videoShare);
    }

    public static void subscribeEventVideoShareStateChanged(EventVideoShareStateChangedCallback cb) {
        CallEngine.get().videoShareListeners.add(cb);
    }

    public static void unsubscribeEventVideoShareStateChanged(EventVideoShareStateChangedCallback cb) {
        CallEngine.get().videoShareListeners.remove(cb);
    }

    public static void startVideoShare(MakeVideoShareCallback cb, URI peer) {
        CallEngine.get().startVideoShare(cb, peer);
    }

    public static void acceptVideoShare(int id) {
        CallEngine.get().answerVideoShare(id, true);
    }

    public static void rejectVideoShare(int id) {
        CallEngine.get().answerVideoShare(id, false);
    }

    public static void terminateVideoShare(int id) {
        CallEngine.get().terminateVideoShare(id);
    }
}
