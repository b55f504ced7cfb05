/*
 * Turns raw touch events on an overlay view into drag, click and long-press callbacks.
 * OverlayViewTouchListener reads each event, records positions and times in a shared TouchHandler,
 * and calls the TouchInterface that the overlay supplies. ACTION_DOWN resets the handler for a new
 * gesture. Later events of that gesture read the handler: moves beyond a small threshold become a
 * drag, and ACTION_UP ends the gesture with endMove, onLongPress or onClick.
 */
package com.calmetra.wmc.overlayengine;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * This class was created to manage all the view's touch events for
 * overlay views.
 *
 */
public final class TouchManager {

    public static class OverlayViewTouchListener implements View.OnTouchListener {

        /**
         * True from the first move past the threshold until ACTION_UP or ACTION_CANCEL; on release
         * it decides between endMove and a click or long press.
         */
        private boolean mIsMoving;
        private TouchHandler mTouchHandler;
        private TouchInterface mTouchInterface;

        public OverlayViewTouchListener(TouchHandler handler, TouchInterface touchInterface) {
            mTouchInterface = touchInterface;
            mTouchHandler = handler;
        }

        /**
         * Returns true only for ACTION_DOWN on a movable overlay and for every event on a
         * non-movable one; consuming ACTION_DOWN is what makes Android deliver the rest of the
         * gesture here. Non-movable overlays get no callbacks at all.
         */
        public boolean onTouch(View v, MotionEvent event) {

            boolean handled = true;
            if (mTouchInterface.isMovable()) {
                // Handle touch events only for movable overlays
                final int lastX = mTouchHandler.lastX;
                final int lastY = mTouchHandler.lastY;
                final int firstX = mTouchHandler.firstX;
                final int firstY = mTouchHandler.firstY;

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchHandler.start = System.currentTimeMillis();
                    mTouchHandler.lastX = (int) event.getRawX();
                    mTouchHandler.lastY = (int) event.getRawY();
                    mTouchHandler.firstX = mTouchHandler.lastX;
                    mTouchHandler.firstY = mTouchHandler.lastY;
                    // Offset between the finger and the overlay's position, so a drag keeps the
                    // same point of the overlay under the finger: an overlay at x=50 touched at
                    // raw x=80 gives diffX=30, and a later raw x of 120 moves it to 90.
                    mTouchHandler.diffX = mTouchHandler.lastX - mTouchInterface.getPositionX();
                    mTouchHandler.diffY = mTouchHandler.lastY - mTouchInterface.getPositionY();
                    // Discards samples and the regression left over from the previous gesture.
                    mTouchHandler.clearHistory();
                    return handled;

                case MotionEvent.ACTION_UP:
                    // A release more than 1000 ms after ACTION_DOWN without a drag is a long
                    // press: 1200 ms gives onLongPress, 800 ms gives onClick.
                    mTouchHandler.end = System.currentTimeMillis();
                    if (mIsMoving) {
                        mTouchInterface.endMove();
                    } else if ((mTouchHandler.end - mTouchHandler.start) > 1000) {
                        mTouchInterface.onLongPress();
                    } else {
                        mTouchInterface.onClick();
                    }
                    mIsMoving = false;
                    break;

                // A cancelled gesture never produces a click or long press, only endMove if a drag
                // had started.
                case MotionEvent.ACTION_CANCEL:
                    if (mIsMoving) {
                        mTouchInterface.endMove();
                    }
                    mIsMoving = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // These fields are overwritten first, but the threshold check below uses the
                    // locals read before the switch, i.e. the previous event's position: after a
                    // down at (100,100), a previous sample at (104,103) still counts as a tap,
                    // while (106,100) starts the drag.
                    mTouchHandler.lastX = (int) event.getRawX();
                    mTouchHandler.lastY = (int) event.getRawY();

                    // Start dragging only if the user moved more than 5 pixels in x or y,
                   // otherwise ignore it (caused when the user moves the finger slightly down
                   // interpreting it as a movement instead of a single click).
                   if (!mIsMoving && Math.abs(lastX - firstX) < 6 && Math.abs(lastY - firstY) < 6) {
                       break;
                   }

                    if (!mIsMoving) {
                        mTouchInterface.startMove();
                    }
                    mIsMoving = true;

                    // Positions are dispatched only for single-finger moves; with more pointers
                    // performMove is still called without a new position.
                    if (event.getPointerCount() == 1) {
                        final int rawX = (int) (event.getRawX() - mTouchHandler.diffX);
                        final int rawY = (int) (event.getRawY() - mTouchHandler.diffY);

                        // A refused position skips dispatchMove, the history sample and
                        // performMove for this event; mIsMoving stays true, so the release still
                        // ends with endMove.
                        if (!mTouchInterface.canMove(rawX, rawY)) {
                            break;
                        }
                        mTouchInterface.dispatchMove(rawX, rawY);
                        mTouchHandler.addHistory(rawX, rawY);
                    }

                    mTouchInterface.performMove();
                    break;
                }

                // Every event other than ACTION_DOWN reaches here and is reported as not consumed.
                handled = false;
            }
            return handled;
        }

        public int getLastY() {
            return mTouchHandler.lastY;
        }
    }

    /**
     * State of one gesture, written by the listener: first* is the down position, last* the latest
     * raw position, diff* the finger's offset from the overlay, and start and end the down and up
     * times in milliseconds.
     */
    public static class TouchHandler {

        public int diffX;
        public int diffY;

        public int firstX;
        public int firstY;

        public int lastX;
        /**
         * getLastY returns Integer.MIN_VALUE until the first ACTION_DOWN.
         */
        public int lastY = Integer.MIN_VALUE;

        public long start;

        public long end;

        public ArrayList<TouchHistory> history = new ArrayList<>();
        public SimpleRegression regression;

        /**
         * Keeps only the three most recent accepted drag positions, dropping the oldest first;
         * each is stamped with the insertion time, not the event time.
         */
        public void addHistory(int rawX, int rawY) {
            if (history.size() >= 3) {
                history.remove(0);
            }

            TouchHistory th = new TouchHistory();
            th.x = rawX;
            th.y = rawY;
            th.time = System.currentTimeMillis();

            history.add(th);
        }

        public void clearHistory() {
            regression = null;
            history.clear();
        }

    }

    public static class TouchHistory {

        public int x;
        public int y;
        public long time;

    }

    /**
     * During a drag the listener calls startMove once, then canMove, dispatchMove and performMove
     * for each move event, and endMove on release or cancel; getPositionX and getPositionY are
     * read only on ACTION_DOWN.
     */
    public interface TouchInterface {

        public boolean isMovable();
        public boolean canMove(int x, int y);
        public void dispatchMove(int x, int y);
        public void performMove();
        public void startMove();
        public void endMove();
        public void onClick();
        public void onLongPress();
        public int getPositionX();
        public int getPositionY();

    }
}
