package com.calmetra.wmc.dialogs;

import android.graphics.drawable.Drawable;

import com.calmetra.wmc.chats.ChatValues;

/**
 * One row of CustomDialogMenuAdapter. All constructors delegate to the nine-argument one, and
 * apart from the main text and icon fields nothing changes after construction.
 */
public class CustomDialogMenuItem {

    public enum RowStatus {
        NONE,
        ON,
        OFF
    }

    private String mMainText;

    private final String mSecondaryText;

    private final CustomDialogMenuAdapter.RowTypes mType;

    private final ICustomDialogAction mAction;

    /**
     * -1 or 0 means no icon. When mIconDrawable is also set, the adapter uses the drawable
     * instead.
     */
    private int mIconId;

    private Drawable mIconDrawable;

    private final ChatValues.ShareAction mShareAction;

    private final RowStatus mRowStatus;

    /**
     * Fixed at construction, so showing or hiding the loader takes a new item.
     */
    private final boolean mIsLoading;

    public CustomDialogMenuItem(String mainText, ICustomDialogAction action) {
        // iconId -1 marks "no icon", and the null secondary text hides the secondary line in the
        // single layout.
        this(mainText, null, -1, null, action, CustomDialogMenuAdapter.RowTypes.ROW_ITEM, RowStatus.NONE, ChatValues.ShareAction.NONE, false);
    }

    public CustomDialogMenuItem(String mainText, String secondaryText, int iconId, ICustomDialogAction action, boolean isLoading) {
        this(mainText, secondaryText, iconId, null, action, CustomDialogMenuAdapter.RowTypes.ROW_ITEM, RowStatus.NONE, ChatValues.ShareAction.NONE, isLoading);
    }

    public CustomDialogMenuItem(String mainText, String secondaryText, int iconId, ICustomDialogAction action, ChatValues.ShareAction shareAction, boolean isLoading) {
        this(mainText, secondaryText, iconId, null, action, CustomDialogMenuAdapter.RowTypes.ROW_ITEM, RowStatus.NONE, shareAction, isLoading);
    }

    /**
     * Together with the full constructor, this is the only way to choose the row type, so
     * ROW_STATE rows come from one of these two.
     */
    public CustomDialogMenuItem(String mainText, String secondaryText, int iconId, ICustomDialogAction action, CustomDialogMenuAdapter.RowTypes type, RowStatus rowStatus, boolean isLoading) {
        this(mainText, secondaryText, iconId, null, action, type, rowStatus, ChatValues.ShareAction.NONE, isLoading);
    }

    public CustomDialogMenuItem(String mainText, String secondaryText, int iconId, Drawable iconDrawable, ICustomDialogAction action, CustomDialogMenuAdapter.RowTypes type, RowStatus rowStatus, ChatValues.ShareAction shareAction, boolean isLoading) {
        mMainText = mainText;
        mSecondaryText = secondaryText;
        mIconId = iconId;
        mAction = action;
        mType = type;
        mRowStatus = rowStatus;
        mIconDrawable = iconDrawable;
        mShareAction = shareAction;
        mIsLoading = isLoading;
    }

    /**
     * Getter for the primary text
     *
     * @return primary text
     */
    public String getMainText() {
        return mMainText;
    }

    /**
     * Getter for the secondary text
     *
     * @return secondary text
     */
    public String getSecondaryText() {
        return mSecondaryText;
    }

    /**
     * Getter for the icon
     *
     * @return icon resource id
     */
    public int getIconId() {
        return mIconId;
    }

    /**
     * Getter for the icon
     *
     * @return icon drawable
     */
    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    /**
     * Getter for the action
     *
     * @return ICustomDialogAction
     */
    public ICustomDialogAction getAction() {
        return mAction;
    }

    /**
     * Getter for the row type
     */
    public CustomDialogMenuAdapter.RowTypes getRowType() {
        return mType;
    }

    /**
     * Setter for the main text
     *
     * @param mainText to replace earlier value
     */
    public void setMainText(String mainText) {
        // The adapter reads the text only when a row is bound, so the change shows after the list
        // rebinds its rows.
        mMainText = mainText;
    }

    /**
     * Getter for the chosen share action
     *
     * @return share action
     */
    public ChatValues.ShareAction getShareAction() {
        return mShareAction;
    }

    /**
     * Getter for the loading state
     *
     * @return true to show a loader
     */
    public boolean isLoading() {
        return mIsLoading;
    }
}
