package com.calmetra.wmc.sketch.libcomponents;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.calmetra.wmc.sketch.entities.Size2D;

/**
 * Base of the two-finger gesture detectors: keeps the vector between the two fingers of the
 * previous and current events, and judges a gesture sloppy when a finger lies on the edge of the
 * canvas, whose top-left corner sits at the canvas bound.
 */
public abstract class TwoFingerGestureDetector extends BaseGestureDetector {

    private final float mEdgeSlop;
    private final Size2D mCanvasBound;
    private float mRightSlopEdge;
    private float mBottomSlopEdge;

    protected float mPrevFingerDiffX;
    protected float mPrevFingerDiffY;
    protected float mCurrFingerDiffX;
    protected float mCurrFingerDiffY;

    public TwoFingerGestureDetector(Context context, Size2D canvasBound) {
        super(context);
        mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
        mCanvasBound = canvasBound;
    }

    @Override
    protected void updateStateByEvent(MotionEvent curr) {
        super.updateStateByEvent(curr);

        final MotionEvent prev = mPrevEvent;
        if (prev.getPointerCount() < 2 || curr.getPointerCount() < 2) {
            return;
        }

        mPrevFingerDiffX = prev.getX(1) - prev.getX(0);
        mPrevFingerDiffY = prev.getY(1) - prev.getY(0);

        mCurrFingerDiffX = curr.getX(1) - curr.getX(0);
        mCurrFingerDiffY = curr.getY(1) - curr.getY(0);
    }

    /**
     * Raw X of a pointer, from the offset of the event's first pointer.
     */
    protected static float getRawX(MotionEvent event, int pointerIndex) {
        float offset = event.getRawX() - event.getX();
        return pointerIndex < event.getPointerCount() ? event.getX(pointerIndex) + offset : 0f;
    }

    /**
     * Raw Y of a pointer, from the offset of the event's first pointer.
     */
    protected static float getRawY(MotionEvent event, int pointerIndex) {
        float offset = event.getRawY() - event.getY();
        return pointerIndex < event.getPointerCount() ? event.getY(pointerIndex) + offset : 0f;
    }

    /**
     * A gesture is sloppy when one of the two fingers lies within the edge slop of the canvas.
     *
     * @param event Current event
     * @return true if a finger lies on an edge
     */
    protected boolean isSloppyGesture(MotionEvent event) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        mRightSlopEdge = metrics.widthPixels - mEdgeSlop;
        mBottomSlopEdge = metrics.heightPixels - mEdgeSlop;

        final float leftEdge = mEdgeSlop + (mCanvasBound != null ? mCanvasBound.getWidth() : 0);
        final float topEdge = mEdgeSlop + (mCanvasBound != null ? mCanvasBound.getHeight() : 0);
        final float rightEdge = mRightSlopEdge;
        final float bottomEdge = mBottomSlopEdge;

        final float x0 = event.getRawX();
        final float y0 = event.getRawY();
        final float x1 = getRawX(event, 1);
        final float y1 = getRawY(event, 1);

        boolean p0sloppy = x0 < leftEdge || y0 < topEdge || x0 > rightEdge || y0 > bottomEdge;
        boolean p1sloppy = x1 < leftEdge || y1 < topEdge || x1 > rightEdge || y1 > bottomEdge;

        return p0sloppy || p1sloppy;
    }
}
