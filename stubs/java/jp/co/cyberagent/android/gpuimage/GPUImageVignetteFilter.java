/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage): a plain filter class with no
 * shader. Only the members the app calls.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

public class GPUImageVignetteFilter extends GPUImageFilter {

    private final PointF mVignetteCenter;
    private final float[] mVignetteColor;
    private final float mVignetteStart;
    private final float mVignetteEnd;

    public GPUImageVignetteFilter(PointF vignetteCenter, float[] vignetteColor, float vignetteStart, float vignetteEnd) {
        mVignetteCenter = vignetteCenter;
        mVignetteColor = vignetteColor;
        mVignetteStart = vignetteStart;
        mVignetteEnd = vignetteEnd;
    }
}
