/*
 * Holds the settings for one custom dialog: its type and priority, texts, icon, placement flags
 * and offsets, menu items, buttons, info rows, an adapter or external views, and the key, cancel
 * and dismiss callbacks. Callers create a Builder with a dialog type and priority, chain its
 * setters and add methods in any order, then call build. The private constructor copies every
 * Builder field into a new DialogParams, which after that only exposes getters. The item, button
 * and info-row lists are passed by reference, so a built object and its Builder share the same
 * list instances.
 */
package com.calmetra.wmc.dialogs;

import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.chats.ChatValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DialogParams {

    private String mTag;

    private boolean mStyleFrame;

    /**
     * Same list instance the Builder filled; the constructor assigns the reference, so later
     * addItem or sortShareActionItems calls on that Builder also change what getItems returns.
     */
    private List<CustomDialogMenuItem> mItems;

    private List<CustomDialogMenuButton> mButtons;

    /**
     * Ordered pairs with the title as first element and the description as second, appended in
     * call order by Builder.addInfoRow.
     */
    private List<Pair<String, String>> mInfoRows;

    private CustomDialogMenuAdapter.RowTypes mRowType;

    private List<ServiceProvider> mListProviders;

    private String mTitle;

    private int mIconId;

    private String mFilePath;

    private String mMessage;

    private String mComponentMessage;

    private String mComponentMessageHint;

    /**
     * Caller-owned view held by reference, set through Builder.externalView and returned unchanged
     * by getExternalView.
     */
    private View mExternalView;

    private View mExternalHeaderView;

    private boolean mPersistent;

    private boolean mFadingOff;

    private boolean mOnTop;

    private boolean mOnBottom;

    private boolean mOnLeft;

    private boolean mOnRight;

    private boolean mOnMiddle;

    private TextUtils.TruncateAt mEllipsize;

    private float mWidth;

    private int mMaxLines;

    private int mXPosition;

    private int mYPosition;

    private int mOffsetTop;

    private int mOffsetLeft;

    private int mOffsetRight;

    private int mOffsetBottom;

    private String mDialogInstance;

    private String mDialogId;

    private CustomDialogType mDialogType;

    private PriorityLevel mDialogPriority;

    private ViewType mViewType;

    private ICustomDialogKeyAction mKeyAction;

    private ICustomDialogAction mCancelAction;

    private ICustomDialogAction mDismissAction;

    private int mTitleFirst;

    private int mTitleSecond;

    private int mChoiceMode;

    private BaseAdapter mAdapter;

    private AdapterView.OnItemClickListener mItemClickListener;

    private boolean mFitScreen;

    /**
     * These -1 initialisers are always overwritten by the constructor with the Builder's value,
     * which itself starts at -1 when setMaxLenght or setInputTypes is never called.
     */
    private int mMaxLength = -1;

    private int mInputTypes = -1;

    public String getTag() {
        return mTag;
    }

    public int getIcon() {
        return mIconId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Returns -1 unless Builder.setTextStyle supplied another value.
     */
    public int getMaxLines() {
        return mMaxLines;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isOnTop() {
        return mOnTop;
    }

    public boolean isOnBottom() {
        return mOnBottom;
    }

    public boolean isOnLeft() {
        return mOnLeft;
    }

    public boolean isOnRight() {
        return mOnRight;
    }

    public int getTitleFirst() {
        return mTitleFirst;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getChoiceMode() {
        return mChoiceMode;
    }

    public boolean isOnMiddle() {
        return mOnMiddle;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public int getTitleSecond() {
        return mTitleSecond;
    }

    public int getOffsetTop() {
        return mOffsetTop;
    }

    public int getOffsetLeft() {
        return mOffsetLeft;
    }

    public int getOffsetRight() {
        return mOffsetRight;
    }

    public int getOffsetBottom() {
        return mOffsetBottom;
    }

    /**
     * Returns -1 when Builder.setWidth was never called, since that is the Builder's starting
     * width.
     */
    public float getDialogWidth() {
        return mWidth;
    }

    public int getDialogXPosition() {
        return mXPosition;
    }

    /**
     * Returns ViewType.GENERIC unless Builder.viewType stored another value, which may also be
     * null.
     */
    public ViewType getViewType() {
        return mViewType;
    }

    public boolean isPersistent() {
        return mPersistent;
    }

    public boolean isFadingOff() {
        return mFadingOff;
    }

    public View getExternalView() {
        return mExternalView;
    }

    public View getExternalHeaderView() {
        return mExternalHeaderView;
    }

    public boolean hasStyleFrame() {
        return mStyleFrame;
    }

    /**
     * Null unless Builder.setTextStyle supplied a TruncateAt value.
     */
    public TextUtils.TruncateAt getEllipsize() {
        return mEllipsize;
    }

    public String getComponentMessage() {
        return mComponentMessage;
    }

    public String getComponentMessageHint() {
        return mComponentMessageHint;
    }

    public CustomDialogType getDialogType() {
        return mDialogType;
    }

    public PriorityLevel getDialogPriority() {
        return mDialogPriority;
    }

    /**
     * Returns the live list, not a copy; changes made through it are seen by every holder of this
     * object and by its Builder.
     */
    public List<Pair<String, String>> getInfoRows() {
        return mInfoRows;
    }

    /**
     * Never null, because the Builder constructor creates the item, button and info-row lists and
     * no Builder method replaces them; each may be empty.
     */
    public List<CustomDialogMenuItem> getItems() {
        return mItems;
    }

    /**
     * Null unless Builder.setKeyAction was called; the callback instance is shared, not copied.
     */
    public ICustomDialogKeyAction getKeyAction() {
        return mKeyAction;
    }

    public ICustomDialogAction getCancelAction() {
        return mCancelAction;
    }

    public ICustomDialogAction getDismissAction() {
        return mDismissAction;
    }

    public List<CustomDialogMenuButton> getButtons() {
        return mButtons;
    }

    /**
     * Null unless Builder.setListProviders was called; the caller's list is stored as is.
     */
    public List<ServiceProvider> getListProviders() {
        return mListProviders;
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public AdapterView.OnItemClickListener getItemClickListener() {
        return mItemClickListener;
    }

    public boolean isFitScreenDialog() {
        return mFitScreen;
    }

    /**
     * Returns -1 when no maximum length was set through Builder.setMaxLenght.
     */
    public int getMaxLength() {
        return mMaxLength;
    }

    public int getInputTypes() {
        return mInputTypes;
    }

    /**
     * Collects dialog settings through chained calls that each return this Builder, then produces
     * DialogParams through build. Most numeric settings start at -1 and the view type at GENERIC.
     * build may be called more than once, and every result shares this Builder's lists.
     */
    public static class Builder {
        private String mDialogId = "";

        private String mDialogInstance = "";

        private List<CustomDialogMenuItem> mItems;

        private List<CustomDialogMenuButton> mButtons;

        private List<Pair<String, String>> mInfoRows;

        private PriorityLevel mDialogPriority;

        private CustomDialogMenuAdapter.RowTypes mRowType;

        /**
         * View type carried into DialogParams when viewType is never called.
         */
        private ViewType mViewType = ViewType.GENERIC;

        private CustomDialogType mDialogType;

        private List<ServiceProvider> mListProviders;

        private ICustomDialogKeyAction mKeyAction;

        private ICustomDialogAction mCancelAction;

        private ICustomDialogAction mDismissAction;

        private View mExternalView;

        private View mExternalHeaderView;

        private BaseAdapter mAdapter;

        private AdapterView.OnItemClickListener mItemClickListener;

        private String mTag;

        private boolean mStyleFrame;

        private boolean mPersistent;

        private TextUtils.TruncateAt mEllipsize;

        private String mTitle;

        private String mMessage;

        private String mComponentMessage;

        private String mComponentMessageHint;

        private String mFilePath;

        /**
         * Width passed on when setWidth is never called; the same -1 starting value is used for
         * max lines, offsets, max length and input types below.
         */
        private float mWidth = -1;

        private int mIconId;

        private boolean mFadingOff;

        private boolean mOnTop;

        private boolean mOnBottom;

        private boolean mOnLeft;

        private boolean mOnRight;

        private boolean mOnMiddle;

        private int mMaxLines = -1;

        private int mXPosition = -1;

        private int mYPosition = -1;

        private int mOffsetTop = -1;

        private int mOffsetLeft = -1;

        private int mOffsetRight = -1;

        private int mTitleFirst = -1;

        private int mTitleSecond = -1;

        private int mOffsetBottom = -1;

        private int mChoiceMode;

        private boolean mFitScreen;

        private int mMaxLength = -1;

        private int mInputTypes = -1;

        /**
         * Type and priority are the only required values. The three lists are created here, so the
         * add methods and getItemsCount start from an empty, non-null list; info rows use an
         * ArrayList, items and buttons a LinkedList.
         */
        public Builder(CustomDialogType type, PriorityLevel priority) {
            mDialogType = type;
            mDialogPriority = priority;
            mInfoRows = new ArrayList<Pair<String, String>>();
            mItems = new LinkedList<CustomDialogMenuItem>();
            mButtons = new LinkedList<CustomDialogMenuButton>();
        }

        /**
         * Replaces the priority given to the constructor; the last call wins.
         */
        public Builder priorityLevel(PriorityLevel priority) {
            mDialogPriority = priority;
            return this;
        }

        public Builder tag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public Builder componentMessage(String message) {
            mComponentMessage = message;
            return this;
        }

        public Builder componentMessageHint(String hint) {
            mComponentMessageHint = hint;
            return this;
        }

        public Builder icon(int id) {
            mIconId = id;
            return this;
        }

        public Builder viewType(ViewType type) {
            mViewType = type;
            return this;
        }

        public Builder dialogId(String id) {
            mDialogId = id;
            return this;
        }

        public Builder persistent(boolean persistent) {
            mPersistent = persistent;
            return this;
        }

        public Builder externalView(View externalView) {
            mExternalView = externalView;
            return this;
        }

        public Builder externalHeaderView(View externalHeaderView) {
            mExternalHeaderView = externalHeaderView;
            return this;
        }

        /**
         * Wraps the two strings in an android.util.Pair with the title first and appends it, so
         * rows keep call order and duplicates are kept.
         */
        public Builder addInfoRow(String title, String description) {
            Pair<String, String> pair = new Pair<String, String>(title, description);

            if (mInfoRows == null)
                mInfoRows = new ArrayList<Pair<String, String>>();

            mInfoRows.add(pair);
            return this;
        }

        /**
         * Shortcut with no secondary text, icon id -1 and the loading flag off, delegating to the
         * five-argument overload.
         */
        public Builder addItem(String mainText, ICustomDialogAction action) {
            return addItem(mainText, null, -1, action, false);
        }

        /**
         * Same as the two-argument form but with a caller-supplied icon resource id.
         */
        public Builder addItem(String mainText, int resId, ICustomDialogAction action) {
            return addItem(mainText, null, resId, action, false);
        }

        /**
         * Builds a CustomDialogMenuItem without a row type or status and appends it through
         * addItem(CustomDialogMenuItem).
         */
        public Builder addItem(String mainText, String secondaryText, int resId, ICustomDialogAction action, boolean isLoading) {
            CustomDialogMenuItem item = new CustomDialogMenuItem(mainText, secondaryText, resId, action, isLoading);
            addItem(item);
            return this;
        }

        /**
         * Passes no secondary text and RowStatus.NONE on to the seven-argument overload.
         */
        public Builder addItem(String mainText, int resId, ICustomDialogAction action, CustomDialogMenuAdapter.RowTypes rowType,
                               boolean isLoading) {
            return addItem(mainText, null, resId, action, rowType, CustomDialogMenuItem.RowStatus.NONE, isLoading);
        }

        public Builder addItem(String mainText, String secondaryText, int resId, ICustomDialogAction action,
                               CustomDialogMenuAdapter.RowTypes rowType, CustomDialogMenuItem.RowStatus rowStatus,
                               boolean isLoading) {
            CustomDialogMenuItem item =
                    new CustomDialogMenuItem(mainText, secondaryText, resId, action, rowType, rowStatus, isLoading);
            addItem(item);
            return this;
        }

        /**
         * Every addItem overload ends here; items are appended at the end, so menu order follows
         * call order until sortShareActionItems reorders it.
         */
        public Builder addItem(CustomDialogMenuItem item) {
            if (mItems == null) {
                mItems = new LinkedList<CustomDialogMenuItem>();
            }

            mItems.add(item);

            return this;
        }

        /**
         * Appends a button after any added earlier; this overload leaves the enabled state to
         * CustomDialogMenuButton's three-argument constructor.
         */
        public Builder addButton(String text, CustomDialogMenuButton.ButtonType type, ICustomDialogAction action) {
            if (mButtons == null) {
                mButtons = new LinkedList<CustomDialogMenuButton>();
            }

            mButtons.add(new CustomDialogMenuButton(text, type, action));

            return this;
        }

        /**
         * Same as the three-argument addButton but passes an explicit enabled flag.
         */
        public Builder addButton(String text, CustomDialogMenuButton.ButtonType type, ICustomDialogAction action,
                                 boolean enabled) {
            if (mButtons == null) {
                mButtons = new LinkedList<CustomDialogMenuButton>();
            }

            mButtons.add(new CustomDialogMenuButton(text, type, action, enabled));

            return this;
        }

        /**
         * Max lines and ellipsize are set together; a later call replaces both.
         */
        public Builder setTextStyle(int maxLines, TextUtils.TruncateAt ellipsize) {
            mMaxLines = maxLines;
            mEllipsize = ellipsize;
            return this;
        }

        /**
         * Stores the caller's list reference, so later changes the caller makes to that list reach
         * the built DialogParams.
         */
        public Builder setListProviders(List<ServiceProvider> list) {
            mListProviders = list;
            return this;
        }

        /**
         * Adapter and click listener are set as a pair; passing null for either stores null.
         */
        public Builder setAdapter(BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
            mAdapter = adapter;
            mItemClickListener = listener;
            return this;
        }

        public Builder setDialogOnTop(boolean onTop) {
            mOnTop = onTop;
            return this;
        }

        public Builder setDialogOnLeft(boolean onLeft) {
            mOnLeft = onLeft;
            return this;
        }

        public Builder setDialogOnRight(boolean onRight) {
            mOnRight = onRight;
            return this;
        }

        public Builder setDialogOnMiddle(boolean onMiddle) {
            mOnMiddle = onMiddle;
            return this;
        }

        public Builder setDialogOnBottom(boolean onBottom) {
            mOnBottom = onBottom;
            return this;
        }

        public Builder setKeyAction(ICustomDialogKeyAction action) {
            mKeyAction = action;
            return this;
        }

        public Builder setCancelAction(ICustomDialogAction action) {
            mCancelAction = action;
            return this;
        }

        public Builder setDismissAction(ICustomDialogAction action) {
            mDismissAction = action;
            return this;
        }

        /**
         * Overwrites the -1 default that getDialogWidth would otherwise return.
         */
        public Builder setWidth(float width) {
            mWidth = width;
            return this;
        }

        public Builder setOffsetLeft(int offset) {
            mOffsetLeft = offset;
            return this;
        }

        public Builder setOffsetRight(int offset) {
            mOffsetRight = offset;
            return this;
        }

        public Builder setOffsetBottom(int offset) {
            mOffsetBottom = offset;
            return this;
        }

        public Builder setOffsetTop(int offset) {
            mOffsetTop = offset;
            return this;
        }

        /**
         * Stored as given and returned by DialogParams.getChoiceMode; it is 0 when never set,
         * since the field has no initialiser.
         */
        public Builder setChoiceMode(int choiceMode) {
            mChoiceMode = choiceMode;
            return this;
        }

        /**
         * Each call creates a new DialogParams from the current state; later changes to this
         * Builder's scalar fields do not affect it, but changes to its lists do.
         */
        public DialogParams build() {
            return new DialogParams(this);
        }

        /**
         * Counts the items added so far, returning 0 if the list is null.
         */
        public int getItemsCount() {
            return mItems != null ? mItems.size() : 0;
        }

        /**
         * Set if dialog should be draw using all screen resources
         *
         * @return Builder object
         */
        public Builder setFitScreenDialog(boolean ignoreScreenResources) {
            mFitScreen = ignoreScreenResources;
            return this;
        }

        /**
         * Stored without a range check; the value stays -1 when this is never called.
         */
        public Builder setMaxLenght(int lenght) {
            mMaxLength = lenght;

            return this;
        }

        /**
         * Stored without validation; the value stays -1 when this is never called.
         */
        public Builder setInputTypes(int inputTypes) {
            mInputTypes = inputTypes;

            return this;
        }

        /**
         * Reorders the builder's items in place by the position of each item's share action in
         * itemsOrder, found with List.indexOf. For example, with itemsOrder [A, B] and items
         * holding B then A, the indices 1 and 0 give the order A, B. An item whose share action is
         * absent from itemsOrder gets index -1 and so sorts ahead of listed ones. Because
         * DialogParams shares the list, an already built object sees the new order.
         */
        public void sortShareActionItems(final List<ChatValues.ShareAction> itemsOrder) {
            Collections.sort(mItems, new Comparator<CustomDialogMenuItem>() {
                @Override
                public int compare(CustomDialogMenuItem item1, CustomDialogMenuItem item2) {
                    return itemsOrder.indexOf(item1.getShareAction()) > itemsOrder.indexOf(item2.getShareAction()) ? 1 : -1;
                }
            });
        }
    }

    /**
     * Copies each Builder field one by one; scalars and enum values are copied by value, while
     * lists, views, the adapter, the listener and the callbacks are shared references.
     */
    private DialogParams(Builder builder) {
        mTag = builder.mTag;
        mWidth = builder.mWidth;
        mOnTop = builder.mOnTop;
        mTitle = builder.mTitle;
        mItems = builder.mItems;
        mOnLeft = builder.mOnLeft;
        mIconId = builder.mIconId;
        mOnBottom = builder.mOnBottom;
        mFilePath = builder.mFilePath;
        mOnRight = builder.mOnRight;
        mMessage = builder.mMessage;
        mButtons = builder.mButtons;
        mRowType = builder.mRowType;
        mAdapter = builder.mAdapter;
        mInfoRows = builder.mInfoRows;
        mOnMiddle = builder.mOnMiddle;
        mViewType = builder.mViewType;
        mDialogId = builder.mDialogId;
        mMaxLines = builder.mMaxLines;
        mFadingOff = builder.mFadingOff;
        mXPosition = builder.mXPosition;
        mYPosition = builder.mYPosition;
        mOffsetTop = builder.mOffsetTop;
        mEllipsize = builder.mEllipsize;
        mKeyAction = builder.mKeyAction;
        mPersistent = builder.mPersistent;
        mDialogType = builder.mDialogType;
        mTitleFirst = builder.mTitleFirst;
        mChoiceMode = builder.mChoiceMode;
        mStyleFrame = builder.mStyleFrame;
        mOffsetLeft = builder.mOffsetLeft;
        mTitleSecond = builder.mTitleSecond;
        mOffsetRight = builder.mOffsetRight;
        mOffsetBottom = builder.mOffsetBottom;
        mExternalView = builder.mExternalView;
        mCancelAction = builder.mCancelAction;
        mListProviders = builder.mListProviders;
        mDismissAction = builder.mDismissAction;
        mDialogInstance = builder.mDialogInstance;
        mDialogPriority = builder.mDialogPriority;
        mComponentMessage = builder.mComponentMessage;
        mExternalHeaderView = builder.mExternalHeaderView;
        mComponentMessageHint = builder.mComponentMessageHint;
        mItemClickListener = builder.mItemClickListener;
        mFitScreen = builder.mFitScreen;
        mMaxLength = builder.mMaxLength;
        mInputTypes = builder.mInputTypes;
    }

    /**
     * Kind of dialog, required by the Builder constructor and unchanged afterwards, since Builder
     * has no setter for it.
     */
    public enum CustomDialogType {
        DIALOG_BUTTONS, DIALOG_LIST, DIALOG_GRID, DIALOG_POPUP, DIALOG_SUBMENU, DIALOG_RESIZE, DIALOG_TERMS, DIALOG_LOGIN_ACS
    }

    /**
     * Passed to the Builder constructor; priorityLevel can replace it before build.
     */
    public enum PriorityLevel {
        PRIORITY_HIGH, PRIORITY_MEDIUM, PRIORITY_LOW
    }

    /**
     * Chosen through Builder.viewType and returned by getViewType.
     */
    public enum ViewType {
        INPUT_NUMBER, INPUT_TEXT, PROGRESS, PROGRESS_MESSAGE, CHECKBOX, NONE, CUSTOM, GENERIC
    }
}
