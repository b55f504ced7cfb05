package com.calmetra.wmc.sketch.components;

import android.view.MotionEvent;

import com.calmetra.wmc.sketch.entities.Vector2D;

/**
 * Keeps the current and previous position for each pointer ID below the limit. Pointers with
 * higher IDs are ignored.
 */
public class TouchManager {

    /* Number of touch points we need to control */
    private final int maxNumberOfTouchPoints;

    private final Vector2D[] mPoints;

    private final Vector2D[] mPreviousPoints;

    /**
     * Class constructor specifying the maximum number of touch points that the system will handle.
     *
     * @param maxNumberOfTouchPoints number of touch points that the system will handle
     */
    public TouchManager(int maxNumberOfTouchPoints) {
        this.maxNumberOfTouchPoints = maxNumberOfTouchPoints;
        mPoints = new Vector2D[maxNumberOfTouchPoints];
        mPreviousPoints = new Vector2D[maxNumberOfTouchPoints];
    }

    /**
     * Update the points of touch events
     *
     * @param motionEvent specifies the movement of the selected touch area
     */
    public void update(MotionEvent motionEvent) {
        // pointer ID
        int pointerID;
        // pointer touch position
        Vector2D pointerPosition;

        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

        // Check if any of the points has been detached from the screen
        if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
            // points removal
            pointerID = motionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;

            // IDs at or above the limit are ignored instead of indexing past the arrays.
            if (pointerID < maxNumberOfTouchPoints) {
                mPoints[pointerID] = null;
                mPreviousPoints[pointerID] = null;
            }
        } else {
            // points update
            for (int i = 0; i < maxNumberOfTouchPoints; i++) {
                // check if the pointer ID exists
                if (i < motionEvent.getPointerCount()) {
                    // get the pointer ID
                    pointerID = motionEvent.getPointerId(i);

                    if (pointerID < maxNumberOfTouchPoints) {
                        // get the pointer´s current position
                        pointerPosition = new Vector2D(motionEvent.getX(i), motionEvent.getY(i));

                        // On first sighting, only the current point is stored and no previous
                        // point exists yet.
                        if (mPoints[pointerID] == null) {
                            mPoints[pointerID] = pointerPosition;
                        } else {
                            // The previous point is reused and overwritten in place. On the second
                            // sample it starts as a copy of the new position.
                            if (mPreviousPoints[pointerID] != null) {
                                mPreviousPoints[pointerID].set(mPoints[pointerID]);
                            } else {
                                mPreviousPoints[pointerID] = new Vector2D(pointerPosition);
                            }

                            // Touch filter
                            if (Vector2D.subtract(mPoints[pointerID], pointerPosition).getLength() < 64.0f) {
                                // Jumps of 64 px or more leave the current point unchanged. A move
                                // of (30,40) has length 50 and is accepted; a move of (50,40) is
                                // about 64.03 and is rejected.
                                mPoints[pointerID].set(pointerPosition);
                            }
                        }
                    }
                } else { // clear the ID on the screen
                    // Slots beyond the current pointer count are cleared, using the loop index as
                    // the ID.
                    mPoints[i] = null;
                    mPreviousPoints[i] = null;
                }
            }
        }
    }
}
