// Engine stand-in: Robolectric shadow for the native of VideoCaptureAPI. The engine's native side
// encodes each camera frame into the call's video stream; this stand-in counts the frames it is
// handed.
package com.dortatra.wcl.sdk.platform.video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(VideoCaptureAPI.class)
public class ShadowVideoCaptureAPI {

    private static final AtomicLong sFrames = new AtomicLong();

    @Implementation
    protected static void onPreviewFrameCallback(byte[] data, int xsize, int ysize, int imageRotation,
                                                 int cameraRotation, boolean portrait, boolean frontCamera) {
        sFrames.incrementAndGet();
    }

    /** The camera frames handed to the engine so far. */
    public static long frames() {
        return sFrames.get();
    }
}
