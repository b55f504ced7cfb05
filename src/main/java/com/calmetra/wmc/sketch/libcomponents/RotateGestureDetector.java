/*
 * Turns two-finger touch streams into rotation callbacks. The start handler waits until the finger
 * layout is no longer sloppy before asking the listener to begin. The in-progress handler then
 * reports each move and ends the gesture on pointer-up or cancel. getRotationDegreesDelta measures
 * the angle between the previous and the current finger vectors. The previous event is replaced
 * only when the listener's onRotate returns true, so the listener chooses between per-event and
 * accumulated deltas.
 */
package com.calmetra.wmc.sketch.libcomponents;

import android.content.Context;
import android.view.MotionEvent;

import com.calmetra.wmc.sketch.entities.Size2D;

public class RotateGestureDetector extends TwoFingerGestureDetector {

    private final OnRotateGestureListener mListener;

    /**
     * True while the finger layout is judged sloppy; while it is set, onRotateBegin is held back
     * and onRotateEnd is not called.
     */
    private boolean mSloppyGesture;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener, Size2D canvasBound) {
        super(context, canvasBound);
        mListener = listener;
    }

    @Override
    protected void handleStartProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
                resetState();
                mPrevEvent = MotionEvent.obtain(event);
                mTimeDelta = 0;
                updateStateByEvent(event);
                // A sloppy start is not final: each ACTION_MOVE below re-checks the layout and
                // begins the gesture as soon as it is no longer sloppy.
                mSloppyGesture = isSloppyGesture(event);
                if (!mSloppyGesture) {
                    // The listener's return value decides whether the gesture counts as in
                    // progress, so returning false declines the rotation.
                    mGestureInProgress = mListener.onRotateBegin();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mSloppyGesture) {
                    mSloppyGesture = isSloppyGesture(event);
                    if (!mSloppyGesture) {
                        mGestureInProgress = mListener.onRotateBegin();
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (!mSloppyGesture) {
                }
                break;
        }
    }

    @Override
    protected void handleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_UP:
                updateStateByEvent(event);

                if (!mSloppyGesture) {
                    mListener.onRotateEnd();
                }

                resetState();
                break;

            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);

                // Only accept the event if our relative pressure is within
                // a certain limit. This can help filter shaky data as a
                // finger is lifted.
                if (mCurrPressure / mPrevPressure > 0.67F) {
                    final boolean updatePrevious = mListener.onRotate(this);
                    // Replacing the snapshot makes the next delta relative to this event; keeping
                    // it makes deltas grow from the last accepted event.
                    if (updatePrevious) {
                        mPrevEvent.recycle();
                        mPrevEvent = MotionEvent.obtain(event);
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                if (!mSloppyGesture) {
                    mListener.onRotateEnd();
                }

                resetState();
                break;
        }
    }

    @Override
    protected void resetState() {
        super.resetState();
        mSloppyGesture = false;
    }

    public float getRotationDegreesDelta() {
        double diffRadians, diffDegrees;

        // Each atan2 gives a finger-vector angle in (-π, π], and the difference is not wrapped, so
        // the result spans (-360, 360) degrees. Example: a previous vector (1, 0) is 0 rad and a
        // current vector (0, 1) is π/2, giving -90 degrees. A small turn from 179 to -179 degrees
        // returns 358.
        diffRadians = Math.atan2(mPrevFingerDiffY, mPrevFingerDiffX)
                - Math.atan2(mCurrFingerDiffY, mCurrFingerDiffX);
        diffDegrees = diffRadians * 180 / Math.PI;

        return (float) diffDegrees;
    }

    /**
     * Default listener: it accepts every begin and returns false from onRotate. The snapshot taken
     * at ACTION_POINTER_DOWN is therefore never replaced, and each delta is measured from the
     * start of the gesture.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onRotateBegin() {
            return true;
        }

        @Override
        public void onRotateEnd() {
        }
    }

    public interface OnRotateGestureListener {

        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin();

        void onRotateEnd();
    }
}
