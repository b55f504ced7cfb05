/*
 * Fills a CustomGridView with round color swatches for a color-picker dialog and tracks the swatch
 * the user picks. The constructor sets the grid's column count and width. getView builds a new
 * CircleSelectorView for each cell and decides whether it is selected. Clicks go to onClick, which
 * clears the visible selections, marks the clicked swatch and stores its color; until then
 * getSelectedColor returns null.
 */
package com.calmetra.wmc.sketch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.calmetra.wmc.components.CustomGridView;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.sketch.components.views.CircleSelectorView;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

public class DialogPickerAdapter extends ArrayAdapter<Integer> implements View.OnClickListener {

    private final CustomGridView mGridView;
    private final boolean mIsBackgroundPicker;
    /**
     * Null until the user clicks a swatch; once set, it takes priority over mSetColor when
     * deciding which cell to highlight.
     */
    private Integer mSelectedColor = null;
    private final int mSetColor;
    private final int mColumnWidth;

    public DialogPickerAdapter(Context context, int textViewResourceId,
                               ArrayList<Integer> objects, int numberColumns, CustomGridView gridview, boolean isBackgroundPicker, int selectedColor) {
        super(context, textViewResourceId, objects);
        mGridView = gridview;
        mIsBackgroundPicker = isBackgroundPicker;
        mSetColor = selectedColor;
        mColumnWidth = context.getResources().getDimensionPixelSize(R.dimen.radio_button_width);

        if (numberColumns != 0) {
            // Columns are capped at six, so 8 gives 6 and 4 gives 4; a value of 0 leaves the
            // grid's current count unchanged.
            gridview.setNumColumns(numberColumns > 6 ? 6 : numberColumns);
        }
        gridview.setColumnWidth(mColumnWidth);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.dialog_color_picker, null);
        }

        {
            // Container that holds the color selector
            LinearLayout linearlayout = (LinearLayout) view.findViewById(
                    R.id.colour);
            // A recycled view still holds its previous swatch, so the container is emptied before
            // a new one is added, keeping one swatch per cell.
            linearlayout.removeAllViews();

            // Create color image as background
            CircleSelectorView customImageView = new CircleSelectorView(getContext(),
                    this.getItem(position), 255);
            customImageView.setLayoutParams(new ViewGroup.LayoutParams(mColumnWidth, mColumnWidth));
            customImageView.setOnClickListener(this);
            // The int mSetColor is compared with the unboxed item by value; the starting color is
            // highlighted only in a non-background picker, and only until the user picks a swatch.
            if (mSelectedColor != null ? mSelectedColor.equals(this.getItem(position))
                    : (!mIsBackgroundPicker && this.getItem(position) == mSetColor)) {
                customImageView.setSelection(true);
            }

            linearlayout.addView(customImageView);
        }

        return view;
    }

    public void removeSelections() {
        // Only the grid's current child views are reset; cells built later take their state from
        // mSelectedColor in getView. Each child is cast to the LinearLayout from
        // dialog_color_picker, with the swatch as its first child.
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            LinearLayout currentLayout = (LinearLayout) mGridView.getChildAt(i);
            CircleSelectorView view = (CircleSelectorView) currentLayout.getChildAt(0);
            view.setSelection(false);
        }
    }

    public Integer getSelectedColor() {
        return mSelectedColor;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof CircleSelectorView) {
            removeSelections();
            ((CircleSelectorView) v).setSelection(true);
            mSelectedColor = ((CircleSelectorView) v).getSelectedColor();
            // Picking a color also closes the dialog registered as "share_sketch" if it is
            // showing.
            if (DialogManager.isDialogVisible("share_sketch")) {
                DialogManager.dismissDialog("share_sketch");
            }
        }

    }
}
