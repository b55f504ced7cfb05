package com.calmetra.wmc.components.draganddropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.calmetra.wmc.R;

/**
 * Layout that embraces a {@link DragDropRecycler} and a {@link View} for displaying when a dragged item can be dropped
 */
public class DragAndDropGridLayout extends FrameLayout {
    public DragAndDropGridLayout(Context context) {
        super(context);
    }

    public DragAndDropGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragAndDropGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the bottom view in this layout
     *
     * @return The bottom view in this layout
     */
    public View getBottomView() {
        return findViewById(R.id.drop_remove);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first size assignment has oldh 0 and is skipped. Later resizes reset the bottom view
        // height from the dimension resource, posted so the change is applied after the current
        // layout pass.
        if (oldh != 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    View bottomView = getBottomView();
                    if (bottomView != null) {
                        bottomView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.edition_mode_bottom_area_height);
                    }
                }
            });

        }
    }

    /**
     * The view with id grid must be a DragDropRecycler, or this cast throws.
     */
    public DragDropRecycler getGridView() {
        return (DragDropRecycler) findViewById(R.id.grid);
    }
}
