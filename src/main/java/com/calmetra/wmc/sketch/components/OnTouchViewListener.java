package com.calmetra.wmc.sketch.components;

import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calmetra.wmc.R;
import com.calmetra.wmc.sketch.components.views.DrawArea;
import com.calmetra.wmc.sketch.components.views.SketchStickerLayer;
import com.calmetra.wmc.sketch.controller.SketchCanvasController;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.ui.SketchViewHelper;

/**
 * Generic gesture detector class
 *
 */
public class OnTouchViewListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener{
    // DrawArea
    private DrawArea mDrawArea = null;

    // Touch manager
    private TouchManager mTouchManager = null;
    // Detecting user gestures
    private GestureDetector mGestureDetector = null;
    // Canvas
    private SketchStickerLayer mSketchStickerLayer;
    // Inject Components to help organize the code.
    private SketchComponents mComponents;
    // Inject Sketch view manager to help organize the code
    private SketchViewHelper mSketchViewManager;

    /**
     * OnTouchViewListener constructor
     *
     * @param activity                    context
     * @param components component to help organize the code
     * @param sketchCanvasController sketch canvas controller
     * @param view       the sketch stickers layer
     * @param sketchViewManager   view manager to help organize the code
     */
    public OnTouchViewListener(FragmentActivity activity, SketchComponents components, SketchCanvasController sketchCanvasController,
                               SketchStickerLayer view, SketchViewHelper sketchViewManager) {
        this.mComponents = components;
        this.mSketchViewManager = sketchViewManager;
        this.mDrawArea = sketchCanvasController.getDrawArea();
        // This object is both the touch listener and the gesture callback, so its onDown and
        // onScroll receive events fed in by onTouch.
        this.mGestureDetector = new GestureDetector(activity, this);
        this.mSketchStickerLayer = view;
        // Only pointer IDs 0 and 1 are tracked.
        this.mTouchManager = new TouchManager(2);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event){
        float touchX = event.getX();
        float touchY = event.getY();

        // Get the viewgroup that stores the text input
        View fl = (View) v.getParent().getParent();
        // The touched view is expected to sit two levels below the container holding layoutText.
        View model = fl.findViewById(R.id.layoutText);

        if (model != null && model.getVisibility() == View.VISIBLE) {
            // Create a rectangle to check if the touch was in mText box area
            Rect modelArea = new Rect(model.getLeft(), model.getTop(), model.getRight(), model.getBottom());
            if (modelArea.contains((int) event.getX(), (int) event.getY())) {
                // Leaves touches inside the visible text box unconsumed, so drawing never starts
                // there.
                return false;
            }
        }

        // In image-select mode the event goes only to the sticker layer, and no drawing or gesture
        // detection runs.
        if (mComponents.isAllowSelectImage()) {
            mSketchViewManager.closeAllToolBoxes(null);
            // To detect if a click happened inside an image bounding box.
            mSketchStickerLayer.onTouchEvent(event);
        } else {
            // Remove rect stroke from highlighted images if they have it.
            mSketchStickerLayer.removeHighlightedImage();

            // Update touch manager to know where we are touching the canvas at any given time
            mTouchManager.update(event);

            // Type of touch
            mGestureDetector.onTouchEvent(event);

            // getAction() is not masked, so only the final finger lift matches ACTION_UP.
            // Secondary pointer-ups fall to default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (!mComponents.isAllowSelectImage() && event.getPointerCount() < 2) {
                        // Touch up event
                        mDrawArea.setDrawEnable(true);
                        mDrawArea.onTouch(event.getAction(), touchX, touchY);
                    }
                    break;

                default:
            }
        }
        // Every event outside the text box is consumed, so the rest of the gesture keeps arriving
        // here.
        return true;
    }


    @Override
    public boolean onDown(MotionEvent event) {
        // Toolboxes close on every down, whatever the current mode.
        mSketchViewManager.closeAllToolBoxes(null);
        // Touch down event
        if (!mComponents.isAllowSelectImage() && event.getPointerCount()<2) {
            float x = event.getX();
            float y = event.getY();
            mDrawArea.setDrawEnable(true);
            mDrawArea.onTouch(event.getAction(), x, y);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are ignored, so a fast stroke is drawn only through onScroll and ACTION_UP.
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // After a confirmed tap, drawing is re-enabled without being consumed.
        mDrawArea.setDrawEnable(true);
        return false;
    }

    /**
     * Here you can check if a motion event happened inside the DrawArea, and act accordingly.
     * @param e1 first down motion event that started the scrolling.
     * @param e2 the move motion event that triggered the current onScroll.
     * @param distanceX the distance along the X axis that has been scrolled since the last call to onScroll. This is NOT the distance between e1 and e2.
     * @param distanceY the distance along the Y axis that has been scrolled since the last call to onScroll. This is NOT the distance between e1 and e2.
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // This uses e2's absolute position. The distance arguments are not used.
        float touchX = e2.getX();
        float touchY = e2.getY();
        boolean action = false;
        if (!mComponents.isAllowSelectImage() && e2.getPointerCount()<2) {
            mDrawArea.setDrawEnable(true);
            action = mDrawArea.onTouch(e2.getAction(), touchX, touchY);
        }
        return action;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }
}
