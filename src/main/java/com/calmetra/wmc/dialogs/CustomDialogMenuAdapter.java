/*
 * Shows a dialog's menu rows from an in-memory list of CustomDialogMenuItem entries, picking one
 * of two row builders by the choice mode fixed at construction. In multiple-modal mode each row is
 * inflated through the stored inflater and tagged with its row type, so a recycled view of the
 * other type is replaced. In any other mode one option layout is reused and its icon is resized to
 * a fixed dimension. Both builders apply the shared max-lines and ellipsize style, show a loader
 * for loading items and disable rows without an action. setContext must run before rows are bound
 * in multiple-modal mode, or before icon rows in single mode, because mInflater and mContext are
 * set only there.
 */
package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

public class CustomDialogMenuAdapter extends BaseAdapter {

    /**
     * A value of -1 means no text style is set, and setTextStyle(TextView) then leaves the
     * layout's line settings alone.
     */
    private int mMaxLines = -1;
    /**
     * Null keeps the ellipsize the layout defines, even when a max line count is set.
     */
    private TextUtils.TruncateAt mEllipsize = null;
    private ArrayList<CustomDialogMenuItem> mItems = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Read on every getView call: only CHOICE_MODE_MULTIPLE_MODAL selects the tagged two-layout
     * builder, and every other value uses the single option layout.
     */
    private int choiceMode;

    public CustomDialogMenuAdapter(int choiceMode) {
        this.choiceMode = choiceMode;
    }

    /**
     * basic constructor - sets mode to ListView.CHOICE_MODE_SINGLE
     */
    public CustomDialogMenuAdapter() {
        this(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * The kind of row an item needs; it is also stored as the row view's tag, so recycling can
     * tell the two inflated layouts apart.
     */
    public enum RowTypes {
        ROW_ITEM,
        ROW_STATE
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomDialogMenuItem option = getItem(position);

        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE_MODAL) {
            return setLayoutMultipleModal(convertView, parent, option);
        } else {
            return setLayoutSingleModal(convertView, parent, option);
        }
    }

    /**
     * The enum tag is compared by identity, which holds because enum constants are single
     * instances. For example, a recycled ROW_ITEM view offered for a ROW_STATE item has a
     * different tag, so loadLayout inflates the state layout, which contains ivState.
     */
    private View setLayoutMultipleModal(View convertView, ViewGroup parent, CustomDialogMenuItem option) {
        // if it's not recycled, or a different type, initialize a new view
        if (convertView == null || option.getRowType() != convertView.getTag()) {
            convertView = loadLayout(convertView, parent, option);
        }

        // set text
        TextView tvMainText = (TextView) convertView.findViewById(R.id.reg_button_text);
        tvMainText.setText(option.getMainText());
        setTextStyle(tvMainText);

        // set state (if available)
        if (option.getRowType() == RowTypes.ROW_STATE) {
            // Only state rows have ivState. A drawable wins over a resource id, and having neither
            // hides the view, so a recycled row never keeps the previous item's icon.
            View ivIcon = convertView
                    .findViewById(R.id.ivState);

            if (option.getIconDrawable() != null) {
                CompatibilityUtils.setBackgroundDrawable(ivIcon, option.getIconDrawable());
                ivIcon.setVisibility(View.VISIBLE);
            } else if (option.getIconId() != 0) {
                ivIcon.setBackgroundResource(option.getIconId());
                ivIcon.setVisibility(View.VISIBLE);
            } else {
                ivIcon.setVisibility(View.GONE);
            }
        }

        // Set LOADING state
        View loadingView = convertView.findViewById(R.id.extra_loader);
        // The loader view may be absent from a layout, so it is touched only when found.
        if (loadingView != null) {
            if (option.isLoading()) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }

        // Rows with no action are drawn disabled, and both the text and the row are set so they
        // look the same.
        tvMainText.setEnabled(option.getAction() != null);
        convertView.setEnabled(option.getAction() != null);

        return convertView;
    }

    /**
     * Needs mInflater from setContext. The row-type tag is set on the new view so that
     * setLayoutMultipleModal can detect a type mismatch on later reuse.
     */
    private View loadLayout(View convertView, ViewGroup parent, CustomDialogMenuItem option) {
        switch (option.getRowType()) {
            case ROW_ITEM:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_item, parent, false);
                break;
            case ROW_STATE:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_state, parent, false);
                break;
            default:
                break;
        }

        // set unique row tag, for recycling
        convertView.setTag(option.getRowType());

        return convertView;
    }

    /**
     * The inflater comes from the parent's context, so text-only rows work before setContext.
     * Because there is a single layout, any recycled view is reused without a tag check.
     */
    private View setLayoutSingleModal(View convertView, ViewGroup parent, CustomDialogMenuItem option) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_dialog_option, parent, false);
        }
        TextView tvMainText = (TextView) convertView.findViewById(R.id.reg_button_text);
        tvMainText.setText(option.getMainText());
        setTextStyle(tvMainText);

        // A drawable is used first, then a resource id. Both -1, the default of the shortest item
        // constructor, and 0 mean no icon. Clearing the compound drawables stops a recycled row
        // from showing a stale icon.
        if (option.getIconDrawable() != null) {
            int iconWidth = mContext.getResources().getDimensionPixelSize(R.dimen.custom_dialog_icon_size);
            tvMainText.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.resizeDrawable(option.getIconDrawable(), iconWidth, mContext), null, null, null);
        } else if (option.getIconId() != -1 && option.getIconId() != 0) {
            int iconWidth = mContext.getResources().getDimensionPixelSize(R.dimen.custom_dialog_icon_size);
            Drawable iconDrawable = CompatibilityUtils.getDrawable(option.getIconId());
            tvMainText.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.resizeDrawable(iconDrawable, iconWidth, mContext), null, null, null);
        } else {
            tvMainText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        TextView tvSecondaryText = (TextView) convertView.findViewById(R.id.tvSecondaryText);
        // Secondary text is shown only when it is non-null and non-empty; otherwise the view is
        // hidden so recycled rows don't keep old text.
        if (option.getSecondaryText() != null && option.getSecondaryText().length() > 0) {
            tvSecondaryText.setText(option.getSecondaryText());
            tvSecondaryText.setVisibility(View.VISIBLE);
        } else {
            tvSecondaryText.setVisibility(View.GONE);
        }

        // Same rule as the multiple-modal path: no action means a disabled row.
        tvMainText.setEnabled((option.getAction() == null ? false : true));
        convertView.setEnabled((option.getAction() == null ? false : true));

        // Set LOADING state
        View loadingView = convertView.findViewById(R.id.extra_loader);
        if (loadingView != null) {
            if (option.isLoading()) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * For example, after setTextStyle(1, END) rows become single-line with a trailing ellipsis.
     * After setTextStyle(3, null) they wrap to at most three lines with the layout's own
     * ellipsize.
     */
    private void setTextStyle(TextView textView) {
        if (mMaxLines != -1) {
            textView.setSingleLine(mMaxLines == 1);
            textView.setMaxLines(mMaxLines);
            if (mEllipsize != null) {
                textView.setEllipsize(mEllipsize);
            }
        }
    }

    /**
     * Add a new option to the Listview
     *
     * @param menuItem CustomDialogMenuItem
     */
    public void addOption(CustomDialogMenuItem menuItem) {
        mItems.add(menuItem);
    }

    /**
     * Sets the ellipsize to be applied to the text
     *
     * @param maxLines maximum number of lines the text will allow
     * @param ellipsize the end portion of the text replaced with the ellipsis, null leaves as it is
     */
    public void setTextStyle(int maxLines, TextUtils.TruncateAt ellipsize) {
        // The values are only stored here and take effect the next time getView binds a row.
        mMaxLines = maxLines;
        mEllipsize = ellipsize;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mItems.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public CustomDialogMenuItem getItem(int position) {
        return mItems.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across clear and addOption.
        return position;
    }

    public void clear() {
        // The list is replaced, not cleared in place. Callers must call notifyDataSetChanged for
        // the view to redraw.
        mItems = new ArrayList<>();
    }

    /**
     * allow setting of app context for inflating and Bitmap resize operations
     *
     * @param context context used by the adapter
     */
    public void setContext(Context context) {
        mContext = context;
        // Sets both fields that loadLayout and icon resizing depend on.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
}
