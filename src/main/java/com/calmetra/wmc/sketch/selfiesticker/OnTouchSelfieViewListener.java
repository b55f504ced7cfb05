/*
 * Routes touches on the selfie view to one of two sticker layers, but only while image selection
 * is allowed. A drag of at least 4 pixels closes every toolbox, and lifting a finger shows the
 * given toolbox again. Each event goes to whichever layer is already moving or, failing that, to
 * the first layer hit, and the other layer's highlight is cleared. mLastPoint carries the drag
 * anchor from one call to the next.
 */
package com.calmetra.wmc.sketch.selfiesticker;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.calmetra.wmc.sketch.components.views.SketchStickerLayer;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.ui.SketchViewHelper;

public class OnTouchSelfieViewListener implements View.OnTouchListener {

    private final SketchComponents mComponents;

    private final SketchViewHelper mSketchViewManager;

    private final SketchStickerLayer mSketchStickerLayer;

    private final SketchStickerLayer mSketchFaceLayer;

    private final View mToolBox;

    /**
     * Anchor for the drag threshold; it is set on ACTION_DOWN and moved each time the threshold
     * closes the toolboxes.
     */
    private PointF mLastPoint;

    public OnTouchSelfieViewListener(SketchComponents components, SketchStickerLayer faceLayer,
                                     SketchStickerLayer stickerLayer, SketchViewHelper sketchViewManager,
                                     View toolbox) {
        mComponents = components;
        mSketchViewManager = sketchViewManager;
        mSketchStickerLayer = stickerLayer;
        mSketchFaceLayer = faceLayer;
        mToolBox = toolbox;

        mLastPoint = new PointF();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final float drawAreaX = event.getX();
        final float drawAreaY = event.getY();

        // When selection is not allowed, nothing is forwarded, yet the event is still consumed by
        // the true return.
        if (mComponents.isAllowSelectImage()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mLastPoint.x = event.getX();
                mLastPoint.y = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                final float dx = Math.abs(event.getX() - mLastPoint.x);
                final float dy = Math.abs(event.getY() - mLastPoint.y);
                // Example: from an anchor at (100, 100), a move to (103, 104) passes on dy = 4.
                // The anchor then moves there, so closing again needs another 4-pixel step.
                if (dx >= 4.0F || dy >= 4.0F) {
                    mSketchViewManager.closeAllToolBoxes(null);

                    mLastPoint.x = event.getX();
                    mLastPoint.y = event.getY();
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ||
                    event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                mSketchViewManager.setToolboxVisibility(View.VISIBLE, mToolBox);
            }

            // A layer that is already moving keeps the whole gesture even if the finger leaves its
            // images. The sticker layer is checked first, so it wins if both layers report moving.
            if (mSketchStickerLayer.isMoving()) {
                mSketchStickerLayer.onTouchEvent(event);
                mSketchFaceLayer.removeHighlightedImage();
            } else if (mSketchFaceLayer.isMoving()) {
                mSketchFaceLayer.onTouchEvent(event);
                mSketchStickerLayer.removeHighlightedImage();
            } else {
                // Hit testing uses the coordinates read at the top. Stickers are tested before
                // faces, and a touch that hits neither layer goes to no layer.
                if (mSketchStickerLayer.checkIntersection(drawAreaX, drawAreaY)) {
                    mSketchStickerLayer.onTouchEvent(event);
                    mSketchFaceLayer.removeHighlightedImage();
                } else if (mSketchFaceLayer.checkIntersection(drawAreaX, drawAreaY)) {
                    mSketchFaceLayer.onTouchEvent(event);
                    mSketchStickerLayer.removeHighlightedImage();
                }
            }
        }

        return true;
    }

}
