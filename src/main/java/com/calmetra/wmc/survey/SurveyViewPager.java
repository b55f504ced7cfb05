/*
 * A ViewPager whose swipe gestures are ignored unless setPagingEnable(true) is called. The flag
 * starts false in both constructors.
 */
package com.calmetra.wmc.survey;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SurveyViewPager extends ViewPager {

    private boolean pagingEnable = false;

    public SurveyViewPager(Context context) {
        super(context);
        pagingEnable = false;
    }

    public SurveyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            pagingEnable = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The check short-circuits: while paging is off, the superclass never sees the event, so
        // no drag starts and the event is not consumed.
        return (this.pagingEnable && super.onInterceptTouchEvent(event));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (this.pagingEnable && super.onTouchEvent(event));
    }

    public void setPagingEnable(boolean isTouchable) {
        this.pagingEnable = isTouchable;
    }
}
