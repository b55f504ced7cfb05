package com.calmetra.wmc.calls.cb;

import android.graphics.Bitmap;

import com.dortatra.wcl.sdk.media.utils.ImageRotation;

/**
 * Call last frame ready event listener
 */
public interface ICallLastFrameReady {

    /**
     * Method called to show the last available frame when a video call stops being rendered
     *
     * @param firstFrameBitmap                First frame
     * @param firstFrameImageRotation         First frame image rotation
     * @param secondFrameBitmap               Second frame
     * @param secondFrameImageRotation        Second frame image rotation
     */
    void onLastFrameAvailable(Bitmap firstFrameBitmap, ImageRotation firstFrameImageRotation,
            Bitmap secondFrameBitmap, ImageRotation secondFrameImageRotation);
}
