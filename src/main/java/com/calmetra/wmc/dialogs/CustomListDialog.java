/*
 * Builds a list dialog inside the base fragment's view. It adds optional key/value info rows, a
 * CustomDialogMenuAdapter of menu items, optional header and footer views, a width, and a window
 * position, all taken from DialogParams. Items are copied into the adapter at construction, and
 * the adapter gets its context in onActivityCreated, which the fragment lifecycle runs after
 * onCreateView. A tap on an item with an action first dismisses the dialog and then runs the
 * action. update refills the rows only when the new item count matches the shown one.
 */
package com.calmetra.wmc.dialogs;

import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * CustomListDialog is a common view that shows a dialog with a list of actions.
 * It has a title (image and/or text) and each options is designed and sent by the caller (Note: it can also has images, texts or both)
 * Each entry can have an action.
 */
public class CustomListDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Created with the default single choice mode, so rows use the single option layout.
     */
    private CustomDialogMenuAdapter mAdapter;

    public CustomListDialog() {
        TAG = "CustomListDialog";
    }

    /**
     * Construct a CustomListDialog object basing on the provided parameters
     *
     * @param data DialogParams with the options to display
     */
    public CustomListDialog(DialogParams data) {
        super(data);
        TAG = "CustomListDialog";

        // When requested, the dialog uses a frameless style with the application theme.
        if (mDialogParams.hasStyleFrame()) {
            setStyle(CustomDialogFragment.STYLE_NO_FRAME, ThemesManager.getInstance().getApplicationThemeId());
        }

        mAdapter = new CustomDialogMenuAdapter();
        // Null or empty items give an empty list rather than an error.
        if (mDialogParams.getItems() != null && !mDialogParams.getItems().isEmpty()) {
            for (CustomDialogMenuItem item : mDialogParams.getItems()) {
                mAdapter.addOption(item);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view provides the title, list and form areas; this method fills the list part
        // and hides the form.
        View dialogView = super.onCreateView(inflater, container, savedInstanceState);

        // Add the optional Info rows
        if (mDialogParams.getInfoRows() != null && !mDialogParams.getInfoRows().isEmpty()) {
            LinearLayout infoContainer = (LinearLayout) dialogView.findViewById(R.id.info_rows);
            dialogView.findViewById(R.id.info_rows_separator).setVisibility(View.VISIBLE);

            for (Pair<String, String> infoRow : mDialogParams.getInfoRows()) {
                // Inflated with a null root, then appended to info_rows in the order the pairs are
                // given.
                LinearLayout llInfoRow = (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);
                TextView tvKey = (TextView) llInfoRow.findViewById(R.id.info_item_text_key);
                tvKey.setText(infoRow.first);
                TextView tvValue = (TextView) llInfoRow.findViewById(R.id.info_item_text_value);
                tvValue.setText(infoRow.second);
                infoContainer.addView(llInfoRow);
            }
        }

        // Set the ListView
        ListView listView = (ListView) dialogView.findViewById(R.id.list);
        listView.setVisibility(View.VISIBLE);

        // A width of -1 keeps the layout's width; any other value is in dp and converted to pixels
        // for the list.
        if (mDialogParams.getDialogWidth() != -1.0f) {
            LinearLayout.LayoutParams lvParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
            lvParams.width = (int) Utils.convertDpToPixel(mDialogParams.getDialogWidth());
            listView.setLayoutParams(lvParams);
        }

        if (mDialogParams.getExternalHeaderView() != null) {
            // Headers and footers are added as not selectable, so taps on them are not treated as
            // items.
            listView.addHeaderView(mDialogParams.getExternalHeaderView(), null, false);
        }

        if (mDialogParams.getExternalView() != null) {
            listView.addFooterView(mDialogParams.getExternalView(), null, false);
        }

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Set the FormView
        View formView = dialogView.findViewById(R.id.form_layout);
        formView.setVisibility(View.GONE);

        // Positioning runs during view creation and is skipped when the dialog or its window is
        // not yet available.
        setDialogPosition();

        return dialogView;
    }

    /**
     * Offsets and positions of -1 mean unset. On the right, an explicit X position overrides the
     * right offset. On the left, X is that position minus the dialog width in pixels: for example,
     * 900 minus 200 dp at density 2 gives 500. The vertical gravity is ORed into the horizontal
     * one, and when neither side is set it is ORed into the window's existing gravity.
     */
    private void setDialogPosition() {
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();

        // Set Horizontal Position
        if (mDialogParams.isOnRight()) {
            wParams.gravity = Gravity.RIGHT;
            if (mDialogParams.getOffsetRight() != -1) {
                wParams.x = mDialogParams.getOffsetRight();
            }

            if (mDialogParams.getDialogXPosition() != -1) {
                wParams.x = mDialogParams.getDialogXPosition();
            }
        } else if (mDialogParams.isOnLeft()) {
            wParams.gravity = Gravity.LEFT;
            if (mDialogParams.getOffsetLeft() != -1) {
                wParams.x = mDialogParams.getOffsetLeft();
            }

            if (mDialogParams.getDialogXPosition() != -1) {
                wParams.x = mDialogParams.getDialogXPosition() - (int) Utils.convertDpToPixel(mDialogParams.getDialogWidth());
            }
        }

        // Set Vertical Position
        if (mDialogParams.isOnTop()) {
            wParams.gravity |= Gravity.TOP;
            if (mDialogParams.getOffsetTop() != -1) {
                wParams.y = mDialogParams.getOffsetTop();
            }
        } else if (mDialogParams.isOnBottom()) {
            wParams.gravity |= Gravity.BOTTOM;
            if (mDialogParams.getOffsetBottom() != -1) {
                wParams.y = mDialogParams.getOffsetBottom();
            }
        }

        getDialog().getWindow().setAttributes(wParams);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // The context is set before super runs, so the adapter has its inflater and context before
        // rows are bound.
        mAdapter.setContext(WmcApplication.getContext());
        super.onActivityCreated(bundle);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header rows, so getItemAtPosition is used rather than the
        // adapter directly.
        ListView listView = (ListView) getDialog().findViewById(R.id.list);

        // The bound includes header and footer counts. The cast assumes the tapped position maps
        // to a menu item, which holds because headers and footers are not selectable.
        if (position < mAdapter.getCount() + listView.getHeaderViewsCount() + listView.getFooterViewsCount()) {
            ICustomDialogAction menuAction = ((CustomDialogMenuItem) parent.getItemAtPosition(position)).getAction();
            if (menuAction != null) {
                // The dialog is dismissed before the action runs, so the action can open another
                // dialog.
                super.dismiss();
                menuAction.onSelection(this);
            }
        }
    }

    @Override
    public void update(DialogParams newParams) {
        super.update(newParams);

        if (!isAdded() || isDetached()) {
            ReportManagerAPI.warn(TAG, "invalid dialog state");
            return;
        }

        // For example, with three rows shown, a new list of four items or two items is ignored.
        if (newParams == null || newParams.getItems() == null || newParams.getItems().size() != mAdapter.getCount()) { // don't update if we lose an item or we have more than we showed at first
            return;
        }

        List<CustomDialogMenuItem> itemList = newParams.getItems();

        mAdapter.clear();
        for (CustomDialogMenuItem item : itemList) {
            mAdapter.addOption(item);
        }

        // The activity is used as the context here, whereas onActivityCreated uses the application
        // context.
        mAdapter.setContext(getActivity());

        // Required because clear replaced the backing list, so the ListView must reload its rows.
        mAdapter.notifyDataSetChanged();

        ReportManagerAPI.debug(TAG, "update dialog options");
    }
}
