/*
 * Shows a dialog fragment with an optional title and a grid backed by whatever adapter
 * DialogParams supplies. Taps are sent to the tapped item's action. The adapter is taken at
 * construction and replaced by update, which rebinds the grid and its click listener on the
 * existing view. The dialog itself is not closed on a tap; the action receives the dialog and
 * decides.
 */
package com.calmetra.wmc.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.CompatibilityUtils;

import it.fastweb.tryllo.R;

/**
 * CustomGridDialog is a common view that shows a dialog with a grid of actions.
 * It has a title (image and/or text) and each options is designed and sent by the caller (Note: it can also has images, texts or both).
 * Each entry can have an action.
 */
public class CustomGridDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Can be any BaseAdapter, but only items that are CustomDialogMenuItem react to taps.
     */
    private BaseAdapter mAdapter;

    /**
     * Leaves mAdapter null, so the grid is empty and taps are ignored until update supplies an
     * adapter.
     */
    public CustomGridDialog() {
        TAG = "CustomGridDialog";
    }

    /**
     * Construct a CustomGridDialog object basing on the provided parameters
     *
     * @param data DialogParams with the options to display
     */
    public CustomGridDialog(DialogParams data) {
        super(data);
        TAG = "CustomGridDialog";

        mAdapter = data.getAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.custom_popup_grid_dialog, container);
        // Persistent dialogs ignore taps outside the window.
        getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the inflated layout draw its own background, with
        // a half-strength dim behind it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setDimAmount(0.5f);

        setDialogTitle(view);

        GridView gv = (GridView) view.findViewById(R.id.gvGrid);
        if (gv != null) {
            gv.setAdapter(mAdapter);
            gv.setOnItemClickListener(this);
        }

        return view;
    }

    @Override
    protected void setDialogTitle(View dialogView) {
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.title_text);
        // The title area is hidden only when there is neither title text nor a positive icon id.
        // Otherwise the text is set if present, and the icon is shown only for an id above zero.
        if (TextUtils.isEmpty(mDialogParams.getTitle()) && mDialogParams.getIcon() <= 0) {
            tvTitle.setVisibility(View.GONE);
            dialogView.findViewById(R.id.invisible_title_separator).setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(mDialogParams.getTitle())) {
                tvTitle.setText(mDialogParams.getTitle());
            }

            ImageView tvTitleIcon = (ImageView) dialogView.findViewById(R.id.title_icon);
            if (tvTitleIcon != null) {
                if (mDialogParams.getIcon() > 0) {
                    tvTitleIcon.setVisibility(View.VISIBLE);
                    Drawable mainIconDrawable = CompatibilityUtils.getDrawable(mDialogParams.getIcon());
                    tvTitleIcon.setImageDrawable(mainIconDrawable);
                } else {
                    tvTitleIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps when there is no adapter, the position is out of range, or the item is not
        // a menu item; with an adapter of plain strings, for example, every tap does nothing.
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount() || mAdapter.getItem(position) == null || !(mAdapter.getItem(position) instanceof CustomDialogMenuItem))
            return;

        CustomDialogMenuItem item = (CustomDialogMenuItem) mAdapter.getItem(position);
        ICustomDialogAction action = item.getAction();

        if (action != null) {
            // The dialog stays open; the action receives it and may dismiss it.
            action.onSelection(this);
        }
    }

    @Override
    public void update(DialogParams newParams) {
        super.update(newParams);

        // super.update has already run, so the params change even when the view work below is
        // skipped.
        if (!isAdded() || isDetached()) {
            ReportManagerAPI.warn(TAG, "invalid dialog state");
            return;
        }

        if (newParams == null || getView() == null) {
            return;
        }

        // The adapter is swapped wholesale; the grid is rebound rather than notified.
        mAdapter = newParams.getAdapter();

        GridView gv = (GridView) getView().findViewById(R.id.gvGrid);
        if (gv != null) {
            gv.setAdapter(mAdapter);
            gv.setOnItemClickListener(this);
        }

        ReportManagerAPI.debug(TAG, "update dialog options");
    }
}
