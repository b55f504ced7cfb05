package com.calmetra.wmc.sketch.libcomponents;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base of the gesture detectors: keeps the previous and current events of a gesture and hands
 * each event to the start or in-progress handler of the subclass.
 */
public abstract class BaseGestureDetector {

    protected final Context mContext;
    protected boolean mGestureInProgress;

    protected MotionEvent mPrevEvent;
    protected MotionEvent mCurrEvent;

    protected float mCurrPressure;
    protected float mPrevPressure;
    protected long mTimeDelta;

    public BaseGestureDetector(Context context) {
        mContext = context;
    }

    /**
     * Hands the event to the handler for the gesture's state.
     *
     * @param event Touch event
     * @return always true
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        if (!mGestureInProgress) {
            handleStartProgressEvent(actionCode, event);
        } else {
            handleInProgressEvent(actionCode, event);
        }
        return true;
    }

    protected abstract void handleStartProgressEvent(int actionCode, MotionEvent event);

    protected abstract void handleInProgressEvent(int actionCode, MotionEvent event);

    /**
     * Takes the current event as the new current state; the previous event stays.
     *
     * @param curr Current event
     */
    protected void updateStateByEvent(MotionEvent curr) {
        final MotionEvent prev = mPrevEvent;

        if (mCurrEvent != null) {
            mCurrEvent.recycle();
            mCurrEvent = null;
        }
        mCurrEvent = MotionEvent.obtain(curr);

        mTimeDelta = curr.getEventTime() - prev.getEventTime();

        mCurrPressure = curr.getPressure(curr.getActionIndex());
        mPrevPressure = prev.getPressure(prev.getActionIndex());
    }

    protected void resetState() {
        if (mPrevEvent != null) {
            mPrevEvent.recycle();
            mPrevEvent = null;
        }
        if (mCurrEvent != null) {
            mCurrEvent.recycle();
            mCurrEvent = null;
        }
        mGestureInProgress = false;
    }
}
