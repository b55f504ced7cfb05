/*
 * Passes touches to SlidingPaneLayout only while sliding is enabled, which is the default;
 * setSlideDisable and setSlideEnable switch this.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SlidingPaneLayout whose sliding by touch can be switched off.
 */
public class CustomSlidingPaneLayout extends SlidingPaneLayout {

    private boolean mSlideEnabled = true;

    public CustomSlidingPaneLayout(Context context) {
        super(context);
    }

    public CustomSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSlideEnable() {
        mSlideEnabled = true;
    }

    public void setSlideDisable() {
        mSlideEnabled = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, touches are neither intercepted nor consumed, so they reach the child
        // views and the pane cannot be dragged. The short-circuit skips the superclass call
        // entirely.
        return mSlideEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSlideEnabled && super.onTouchEvent(ev);
    }
}
