/*
 * Relative layout for one message entry, and the base that MaskRelativeLayout extends. It maps
 * gestures to select and long-press callbacks according to action mode. A gesture detector sees
 * each event from both interception and the view's own touch handling. In action mode the layout
 * intercepts touches, hiding them from children, and a single tap selects the entry. Otherwise a
 * long press calls onLongPress and then onSelect.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MessageEntryRelativeContainerView extends RelativeLayout implements IMessageEntryContainerView {
    private OnMessageEntryContainerClickEvents mMessageEntryContainerListener;

    private GestureDetector mGestureDetector;

    /**
     * Toggled by the owner; decides whether taps select and whether touches are taken from
     * children.
     */
    private boolean mIsActionModeActive;

    public MessageEntryRelativeContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public MessageEntryRelativeContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MessageEntryRelativeContainerView(Context context) {
        super(context);
        initView(context);
    }

    /* **********************************************************************************
     * *************************************** PUBLIC ***********************************
       ********************************************************************************** */

    @Override
    public void setMessageEntryContainerClickListener(OnMessageEntryContainerClickEvents messageEntryContainerListener) {
        mMessageEntryContainerListener = messageEntryContainerListener;
    }

    public void setIsActionModeActive(boolean isActionModeActive) {
        mIsActionModeActive = isActionModeActive;
    }

    /* **********************************************************************************
     * ************************************** PRIVATE ***********************************
       ********************************************************************************** */

    private void initView(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean handled = false;
                // True is returned only when the select callback actually ran, which needs a
                // listener and action mode.
                if (mMessageEntryContainerListener != null && mIsActionModeActive) {
                    mMessageEntryContainerListener.onSelect();
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Skipped in action mode; the listener sees onLongPress first, then onSelect.
                if (mMessageEntryContainerListener != null && !mIsActionModeActive) {
                    mMessageEntryContainerListener.onLongPress();
                    mMessageEntryContainerListener.onSelect();
                }
            }
        });
    }

    /* **********************************************************************************
     * ************************************** LISTENER **********************************
       ********************************************************************************** */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector is fed here as well, so gestures over children are tracked even when
        // interception returns false.
        mGestureDetector.onTouchEvent(ev);
        return mIsActionModeActive;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Consuming every event keeps the detector receiving the whole gesture after the first
        // down event.
        return true;
    }
}
