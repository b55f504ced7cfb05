package com.calmetra.wmc.components.draganddropgrid;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class is based in RecyclerView and add support to a modified layout composed by a bottom view and the RecyclerView.
 * It detects when an item is dragged over the bottom area or RecyclerView, informing its listener of such changes.
 * In order for it to work properly, this view should be placed inside {@link DragAndDropGridLayout}.
 */
public class DragDropRecycler extends RecyclerView {
    private boolean mDeleteActive;

    // Measured
    private int mDeleteTop;
    private int mColumnWidth;

    public DragDropRecycler(Context context) {
        super(context);
        init(null);
    }

    public DragDropRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DragDropRecycler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Note: these are multi-attributes (even though they are single values).
            final int[] attrsArray = new int[]{
                    android.R.attr.columnWidth
            };
            TypedArray array = getContext().obtainStyledAttributes(attrs, attrsArray);

            // Multi attributes
            mColumnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }

        // Starts with one column; onMeasure sets the real span count once the width is known.
        setLayoutManager(new GridLayoutManager(getContext(), 1));
        setHasFixedSize(true);
    }

    public void handleItemMoved(float yFinalPos) {
        // A zero threshold is computed on this call only, so the delete state is first evaluated
        // on the next move.
        if (mDeleteTop == 0) {
            calculateDeleteTop();
        } else if (mDeleteTop < yFinalPos && !mDeleteActive) {
            getBottomView().setSelected(true);
            mDeleteActive = true;
        } else if (mDeleteTop > yFinalPos && mDeleteActive) {
            getBottomView().setSelected(false);
            mDeleteActive = false;
        }
    }

    private void calculateDeleteTop() {
        View vBottom = getBottomView();
        if (vBottom != null) {
            // The threshold is the vertical middle of the bottom view. Example: top 800 and height
            // 120 give 860.
            mDeleteTop = vBottom.getTop() + vBottom.getHeight() / 2;
        }
    }

    public void showBottomArea() {
        if (getAdapter() != null) {
            View vBottom = getBottomView();
            if (vBottom != null) {
                vBottom.setVisibility(VISIBLE);

                // Move the grid up, so we can display the bottom view
                MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
                params.bottomMargin = vBottom.getHeight();

                mDeleteTop = vBottom.getTop() + vBottom.getHeight() / 2;
            }

            if (getAdapter().getBottomAreaStateListener() != null) {
                getAdapter().getBottomAreaStateListener().onBottomAreaVisibilityChanged(true);
            }
        }
    }

    public void hideBottomArea() {
        if (getAdapter() != null) {
            // Hide the bottom view
            getBottomView().setVisibility(GONE);

            // Move the grid down, so it fills the space of the bottom view
            MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
            params.bottomMargin = 0;

            if (getAdapter().getBottomAreaStateListener() != null) {
                getAdapter().getBottomAreaStateListener().onBottomAreaVisibilityChanged(false);
            }
        }
    }

    private View getBottomView() {
        if (getParent() != null && getParent() instanceof DragAndDropGridLayout) {
            return ((DragAndDropGridLayout) getParent()).getBottomView();
        }
        return null;
    }

    @Override
    public DragDropAdapter getAdapter() {
        return (DragDropAdapter) super.getAdapter();
    }

    public boolean isDeleteActive() {
        return mDeleteActive;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        if (mColumnWidth > 0 && getLayoutManager() != null) {
            // Example: a width of 1080 with a column width of 300 gives 3 spans. At least 1 span
            // is always used.
            int spanCount = Math.max(1, getMeasuredWidth() / mColumnWidth);
            ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
