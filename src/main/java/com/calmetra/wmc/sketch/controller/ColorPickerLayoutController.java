/*
 * Fills the two rows of a color-picker table with one circle view per palette color and tracks
 * which circle is selected. init lays the circles out, marks the one matching the current color,
 * and registers this controller as each circle's click listener. On a click, onClick clears the
 * earlier selections, marks the tapped circle and forwards the event to the external listener.
 * Selections are found again by view id, which init sets to the palette index.
 */
package com.calmetra.wmc.sketch.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.calmetra.wmc.sketch.components.views.CircleSelectorView;

import java.util.ArrayList;

import it.fastweb.tryllo.R;

/**
 * Class responsible for initializing the color picker table layout.
 */
public class ColorPickerLayoutController implements View.OnClickListener {

    private final ArrayList<Integer> mPalette;
    private final TableLayout mTableLayout;
    private final Context mContext;
    private final View.OnClickListener mClickListener;

    /**
     * -1 means nothing selected, which matches View.NO_ID. mSelectedId comes from clicks and
     * mDefaultColorId from init's color match.
     */
    private int mSelectedId = -1;
    private int mDefaultColorId = -1;

    /**
     * The context is taken from the table layout so that dimensions and new circle views use that
     * layout's resources.
     */
    public ColorPickerLayoutController(TableLayout tableLayout, ArrayList<Integer> palette, View.OnClickListener clickListener) {
        this.mContext = tableLayout.getContext();
        this.mTableLayout = tableLayout;
        this.mPalette = palette;
        this.mClickListener = clickListener;
    }

    /**
     * Inits color picker table layout with the correct values.
     *
     * @param color the selected color
     * @param alpha the alpha value
     * @param containerWidth the container width
     */
    public void init(int color, int alpha, int containerWidth) {
        int circleSize = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_64);
        int spaceSize = mContext.getResources().getDimensionPixelSize(R.dimen.dimen_4);

        LinearLayout firstRow = (LinearLayout) mTableLayout.findViewById(R.id.linear_layout_cpl_1);
        LinearLayout secondRow = (LinearLayout) mTableLayout.findViewById(R.id.linear_layout_cpl_2);

        firstRow.removeAllViews();
        secondRow.removeAllViews();

        CircleSelectorView circle;
        LinearLayout.LayoutParams params;
        // This is how many circles fit across the container, each circle plus a margin on both
        // sides. With a 128 px circle, 8 px spacing and a 1080 px container, 1080 / 144 = 7.
        int totalColors = containerWidth / (circleSize + 2 * spaceSize);

        for (int i = 0; i < mPalette.size(); i++) {
            circle = new CircleSelectorView(mContext, mPalette.get(i), alpha);
            params = new LinearLayout.LayoutParams(circleSize, circleSize);
            params.setMargins(spaceSize, spaceSize, spaceSize, spaceSize);
            circle.setLayoutParams(params);
            circle.setOnClickListener(this);
            // The id equals the palette index, which lets removeSelections look the circle up
            // again with findViewById.
            circle.setId(i);
            // Every circle whose color equals the given color is shown selected. If the palette
            // holds the color more than once, mDefaultColorId keeps the last index.
            if (color == mPalette.get(i)) {
                mDefaultColorId = i;
                circle.setSelection(true);
            }
            // If every color fits on one row, they all go in the first row. Otherwise they
            // alternate, so 10 colors put indexes 0, 2, 4, 6 and 8 on the first row and 1, 3, 5, 7
            // and 9 on the second.
            if (mPalette.size() <= totalColors) {
                firstRow.addView(circle);
            } else {
                if (i % 2 == 0) {
                    firstRow.addView(circle);
                } else {
                    secondRow.addView(circle);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on views that are not circles are ignored and are not forwarded to the external
        // listener.
        if (v instanceof CircleSelectorView) {
            removeSelections();
            mSelectedId = v.getId();
            ((CircleSelectorView) v).setSelection(true);
            mClickListener.onClick(v);
        }
    }

    /**
     * Removes the current color picker selection.
     */
    public void removeSelections() {
        // Both the clicked and the initial circle are cleared, because the initial one is never
        // recorded in mSelectedId.
        if (mSelectedId != -1) {
            ((CircleSelectorView) mTableLayout.findViewById(mSelectedId)).setSelection(false);
        }
        if (mDefaultColorId != -1) {
            ((CircleSelectorView) mTableLayout.findViewById(mDefaultColorId)).setSelection(false);
        }
    }
}
