// Engine stand-in: the screen capture source of the engine SDK's video capture. The native side
// encodes the captured frames into the call's video stream; this stand-in keeps the capture's
// parameters and whether it runs.
package com.dortatra.wcl.sdk.platform.video;

import android.media.projection.MediaProjection;

public class VideoScreenCapture {

    private final int mWidth;
    private final int mHeight;
    private final int mFps;
    private final MediaProjection mProjection;
    private boolean mRunning;

    public VideoScreenCapture(int width, int height, int fps, MediaProjection projection) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mProjection = projection;
    }

    public synchronized void start() {
        mRunning = true;
    }

    public synchronized void stop() {
        mRunning = false;
    }
}
