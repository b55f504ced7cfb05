/*
 * Lays out every item of a ListAdapter as a child view in one row and moves the row sideways by a
 * scroll offset driven by drag gestures. A data change or a new adapter sets a dirty flag, and the
 * next measure or layout pass then drops all children and asks the adapter for a fresh view per
 * position. onLayout sums the children's widths and dividers into the content width, clamps the
 * scroll offset to it and places the children from left to right, shifted by that offset. Touches
 * go to the children first and then always to a gesture detector. Its drags change the offset and
 * request a new layout, and its taps become item clicks.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * List of the adapter's views laid side by side, scrolled horizontally by dragging.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Pixels the row is shifted left; onLayout and scrollContent keep it between 0 and the content
     * width plus horizontal padding minus the view width.
     */
    private int mScrollX;
    /**
     * Sum of the child widths plus one divider between each pair, as of the last layout;
     * scrollContent bounds drags with it.
     */
    private int mContentWidth;
    private int mDividerWidth;
    private boolean mCenterChilds;
    /**
     * Starts true so the first measure pass creates the children.
     */
    private boolean mDataChanged = true;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            // Unlike onChanged, an invalidated data set also sends the row back to its start.
            mScrollX = 0;
            requestLayout();
            invalidate();
        }
    };

    private final GestureDetector mGestureDetector;

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector report it as handled, so the rest of
                // the gesture keeps coming to this view.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so dragging left gives a
                // positive value and moves the content left.
                scrollContent((int) distanceX);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Finds the child under the tap by its horizontal span only; children are
                    // added in adapter order, so index i is also the adapter position.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Space between two items, in pixels. */
    public int getDividerWidth() {
        return mDividerWidth;
    }

    public void setDividerWidth(int dividerWidth) {
        mDividerWidth = dividerWidth;
        requestLayout();
    }

    /** Centres the items when they take less than the view's width. */
    public void setCenterChilds(boolean centerChilds) {
        mCenterChilds = centerChilds;
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // A new adapter starts at its first item.
        mScrollX = 0;
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void fillChildren() {
        // Every child is discarded and rebuilt, and no old view is passed back to the adapter for
        // reuse.
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Views without layout params take their own width and the full height.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
        }
        // Cleared here, so an onLayout that follows an onMeasure which already filled does not
        // fill again.
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mDataChanged) {
            fillChildren();
        }
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children may be as wide as they like; their height is capped at the view's height
            // unless the parent sets no height limit.
            int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Unless the height is exact, the view is as tall as its tallest child plus vertical
        // padding; the width stays as super.onMeasure set it.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            setMeasuredDimension(getMeasuredWidth(), maxChildHeight + getPaddingTop() + getPaddingBottom());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // When the data changed with no measure pass in between, the new children are created and
        // measured at the current size before they are placed.
        if (mDataChanged) {
            fillChildren();
            measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        }
        mContentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            // Example: three children 100 px wide with a 10 px divider give 100 + 110 + 110 = 320.
            mContentWidth += getChildAt(i).getMeasuredWidth() + (i > 0 ? mDividerWidth : 0);
        }
        int width = right - left;
        // With 320 px of content, no padding and a 200 px wide view, the offset ends in 0..120;
        // content narrower than the view forces it to 0.
        mScrollX = Math.max(0, Math.min(mScrollX, mContentWidth + getPaddingLeft() + getPaddingRight() - width));
        int x = getPaddingLeft() - mScrollX;
        // Centring replaces the offset: 150 px of content in a 300 px view starts at x = 75.
        if (mCenterChilds && mContentWidth < width) {
            x = (width - mContentWidth) / 2;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childTop = getPaddingTop();
            child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + mDividerWidth;
        }
    }

    private void scrollContent(int dx) {
        // Uses the view width and the content width of the last layout, with the same bound as
        // onLayout.
        int maxScroll = Math.max(0, mContentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
        mScrollX = Math.max(0, Math.min(maxScroll, mScrollX + dx));
        // The new offset only takes effect when the next layout places the children again.
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The detector sees every event even when a child handled it, and the event counts as
        // handled if either did.
        return mGestureDetector.onTouchEvent(ev) || handled;
    }
}
