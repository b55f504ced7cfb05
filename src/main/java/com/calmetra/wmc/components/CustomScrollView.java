/*
 * On each scroll change, checks whether the bottom of the last child lies within the visible area
 * and then calls scrollViewOnBottom. The listener can therefore be called on every scroll step
 * made while at the bottom.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when its content is scrolled to the bottom.
 */
public class CustomScrollView extends ScrollView {

    private ICustomScrollViewListener mScrollViewListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ICustomScrollViewListener listener) {
        mScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollViewListener != null && getChildCount() > 0) {
            View content = getChildAt(getChildCount() - 1);
            // Distance from the visible bottom (height plus scroll offset) to the content's
            // bottom; zero or less means the end is reached. For example, a content bottom of
            // 1000, height 400 and scrollY 600 give 0.
            if (content.getBottom() - (getHeight() + getScrollY()) <= 0) {
                mScrollViewListener.scrollViewOnBottom();
            }
        }
    }
}
