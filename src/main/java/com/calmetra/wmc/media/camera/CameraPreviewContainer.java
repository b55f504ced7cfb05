/*
 * Lays out its first child, the camera preview, centred to the preview size, rotation and display
 * mode set by updatePreviewSize. Those four values survive view recreation through a Bundle in the
 * saved instance state, which Android keeps only for views with an id. updatePreviewSize stores
 * the values and requests a layout, and onLayout reads them to place the child.
 */
package com.calmetra.wmc.media.camera;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Class responsible for display the preview accordingly to the size.
 */
public class CameraPreviewContainer extends ViewGroup {

    private int mPreviewRotation;
    private int mPreviewDisplayMode;

    private int mPreviewSizeWidth;
    private int mPreviewSizeHeight;

    private final String PARCELABLE_KEY = "parcelable_key";
    private final String WIDTH_KEY = "width_key";
    private final String HEIGHT_KEY = "height_key";
    private final String ROTATION_KEY = "rotation_key";
    private final String PREVIEW_DISPLAY_MODE = "preview_display_mode";

    public CameraPreviewContainer(Context context) {
        super(context);
        // Every constructor sets the same default mode, 2, which onLayout handles in its default
        // branch.
        mPreviewDisplayMode = 2;
    }

    public CameraPreviewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPreviewDisplayMode = 2;
    }

    public CameraPreviewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPreviewDisplayMode = 2;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent's state is nested under its own key so that onRestoreInstanceState can pass
        // it back to super.
        bundle.putParcelable(PARCELABLE_KEY, super.onSaveInstanceState());
        bundle.putInt(HEIGHT_KEY, mPreviewSizeHeight);
        bundle.putInt(WIDTH_KEY, mPreviewSizeWidth);
        bundle.putInt(ROTATION_KEY, mPreviewRotation);
        bundle.putInt(PREVIEW_DISPLAY_MODE, mPreviewDisplayMode);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle is ignored entirely, including the call to super.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mPreviewSizeWidth = bundle.getInt(WIDTH_KEY);
            mPreviewSizeHeight = bundle.getInt(HEIGHT_KEY);
            mPreviewRotation = bundle.getInt(ROTATION_KEY);
            mPreviewDisplayMode = bundle.getInt(PREVIEW_DISPLAY_MODE);
            super.onRestoreInstanceState(bundle.getParcelable(PARCELABLE_KEY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            int previewWidth = width;
            int previewHeight = height;

            // Without a stored preview size the child uses the container size. A 90 or 270
            // rotation swaps width and height, so a 1920x1080 preview becomes 1080 wide and 1920
            // high.
            if (mPreviewSizeWidth > 0 && mPreviewSizeHeight > 0) {
                //Swap layout dimensions
                if (mPreviewRotation == 90 || mPreviewRotation == 270) {
                    previewWidth = mPreviewSizeHeight;
                    previewHeight = mPreviewSizeWidth;
                } else {
                    previewWidth = mPreviewSizeWidth;
                    previewHeight = mPreviewSizeHeight;
                }
            }

            switch (mPreviewDisplayMode) {
                case 1: {
                    //Fit the preview inside the container, centered and keeping the aspect ratio
                    boolean considerVideoViewWidth = (width * previewHeight) > (height * previewWidth);
                    if (!considerVideoViewWidth) {
                        final int newWidth = (previewWidth * height) / previewHeight;
                        final int leftMargin = (width - newWidth) / 2;
                        child.layout(leftMargin, 0, (width + newWidth) / 2, height);
                    } else {
                        final int newHeight = (previewHeight * width) / previewWidth;
                        final int topMargin = (height - newHeight) / 2;
                        child.layout(0, topMargin, width, (height + newHeight) / 2);
                    }
                    break;
                }
                default: {
                    float newWidth = width;
                    float newHeight = height;
                    if (width > 0) {
                        //Resize preview to fill Width
                        float ratio = (width * 1.0f) / previewWidth;
                        //Reorganize to set Height accordingly to keep aspect ratio
                        if (ratio == 0) {
                            ratio = 1.0f;
                        }
                        newWidth = previewWidth * ratio;
                        newHeight = previewHeight * ratio;
                    } else {
                        ReportManagerAPI.error("CameraPreviewContainer", "invalid container width: " + width);
                    }
                    final int topMargin = (int) (height - newHeight) / 2;
                    child.layout(0, topMargin, (int) newWidth, (int) newHeight + topMargin);
                    break;
                }
            }
        }
    }

    protected void updatePreviewSize(android.hardware.Camera.Size previewSize, int rotation, int mode) {
        mPreviewDisplayMode = mode;
        mPreviewSizeHeight = previewSize.height;
        mPreviewSizeWidth = previewSize.width;
        mPreviewRotation = rotation;
        // requestLayout makes onLayout run again with the new size, rotation and mode.
        requestLayout();
    }
}
