/*
 * Defines the shared state and rules for one entry in a settings list: a type, an id, resource ids
 * for title, subtitle and icons (0 means unset), enabled and availability flags, an action object
 * that turns those resource ids into display text, and a set of listeners. Subclasses add
 * type-specific fields and chained setters. The copy constructor and update() both carry state
 * from another setting. notifyListeners() is how an action's state change reaches every registered
 * SettingListener.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains common settings information
 */
public abstract class BaseSetting implements Cloneable {

    private SettingType mType;
    /**
     * A HashSet holds listeners whose ids are equal (SettingListener.equals compares only the id)
     * just once; copies made by the copy constructor or update() share this same set object.
     */
    private Set<SettingListener> mListeners = new HashSet<>();

    protected String mId;
    /**
     * Resource id 0 means unset here and in mSubTitle, mIcon and mRightIcon: getters return 0 or
     * "" for it, and update() never copies a 0 over an existing value.
     */
    protected int mTitle = 0;
    protected int mSubTitle = 0;
    protected int mIcon = 0;
    protected int mRightIcon = 0;
    protected String mCustomTitle;
    /**
     * The default is an action with no overrides, so a setting built without setAction still
     * resolves titles and is active and clickable.
     */
    protected BaseSettingAction mAction = new BaseSettingAction() {
    };
    /**
     * Starts false, so isAvailable() is false until a subclass setter enables the setting.
     */
    protected boolean mEnabled = false;
    protected boolean mActive = true;
    protected boolean mAvailableCriteria = true;
    protected int mTextColor = 0;

    protected BaseSetting(SettingType type) {
        mType = type;
    }

    /**
     * Copies every base field, including mType. mListeners and mAction are assigned by reference,
     * so a listener added to the copy is also seen by the original.
     */
    protected BaseSetting(BaseSetting setting) {
        mType = setting.mType;
        mListeners = setting.mListeners;

        mEnabled = setting.mEnabled;
        mId = setting.mId;
        mTitle = setting.mTitle;
        mCustomTitle = setting.mCustomTitle;
        mSubTitle = setting.mSubTitle;
        mIcon = setting.mIcon;
        mRightIcon = setting.mRightIcon;
        mActive = setting.mActive;
        mAvailableCriteria = setting.mAvailableCriteria;
        mAction = setting.mAction;
        mTextColor = setting.mTextColor;
    }

    /**
     * Merges another setting into this one; mType, mEnabled and mAction are never touched here.
     */
    public void update(BaseSetting setting) {
        // An empty listener set or id, or a 0 title, subtitle or icon, leaves the current value in
        // place. For example, a setting with a null id does not clear this id.
        if (!setting.mListeners.isEmpty()) {
            mListeners = setting.mListeners;
        }
        if (!TextUtils.isEmpty(setting.getId())) {
            mId = setting.mId;
        }
        if (setting.getTitle() != 0) {
            mTitle = setting.mTitle;
        }
        if (setting.getSubTitle() != 0) {
            mSubTitle = setting.mSubTitle;
        }
        // These tests use the values returned by getIcon() and getRightIcon() after
        // BaseActivity.getAttributeId, but the raw fields are what gets copied.
        if (setting.getIcon() != 0) {
            mIcon = setting.mIcon;
        }
        if (setting.getRightIcon() != 0) {
            mRightIcon = setting.mRightIcon;
        }
        // These four are copied without any check, so a null custom title in the argument clears
        // this one.
        mCustomTitle = setting.mCustomTitle;
        mActive = setting.mActive;
        mAvailableCriteria = setting.mAvailableCriteria;
        mTextColor = setting.mTextColor;
    }

    public SettingType getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public int getTitle() {
        return mTitle;
    }

    public int getSubTitle() {
        return mSubTitle;
    }

    /**
     * The stored value goes through BaseActivity.getAttributeId only when it is nonzero; an unset
     * icon stays 0.
     */
    public int getIcon() {
        return mIcon != 0 ? BaseActivity.getAttributeId(mIcon) : 0;
    }

    public int getRightIcon() {
        return mRightIcon != 0 ? BaseActivity.getAttributeId(mRightIcon) : 0;
    }

    public String getCustomTitle() {
        return mCustomTitle;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public boolean isAvailable() {
        // Both flags must be true. ListSetting further requires at least two list items.
        return mEnabled && mAvailableCriteria;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /**
     * Returns a pointer of BaseSettingAction
     *
     * @return the BaseSettingAction object
     */
    public abstract BaseSettingAction getAction();

    /**
     * Class responsible to maintain an action/event of the setting
     */
    public static abstract class BaseSettingAction {

        public BaseSettingAction() {
            // This runs before a subclass's field initializers, so an override of constructor()
            // must not depend on fields that the subclass initializes.
            constructor();
        }

        public void constructor() {
        }

        public String getTitle(final BaseSetting setting) {
            // Precedence is a non-empty custom title first, then the string for the title
            // resource, then "" when the title is 0.
            return !TextUtils.isEmpty(setting.getCustomTitle()) ? setting
                    .getCustomTitle() : setting.getTitle() != 0 ? WmcApplication
                    .getContext().getString(setting.getTitle()) : "";
        }

        public String getSubTitle(final BaseSetting setting) {
            return setting.getSubTitle() != 0 ? WmcApplication.getContext()
                    .getString(setting.getSubTitle()) : "";
        }

        /**
         * Set subscribers
         */
        public void setSubscribers(Fragment fragment, BaseAdapter adapter) {

        }

        /**
         * Release subscribers
         */
        public void releaseSubscribers() {

        }

        public boolean isActive() {
            // ProgressSettingAction overrides this to report inactive while it is running.
            return true;
        }

        public int getRightIcon(final BaseSetting setting) {
            return setting.getRightIcon();
        }

        /**
         * Called when the setting is shown
         */
        public void onShow(Fragment fragment, BaseAdapter adapter) {

        }

        /**
         * Indicates if the setting item is clickable
         *
         * @return true if it should be clicked, false if it shouldn't
         */
        public boolean isClickable() {
            // Every action is clickable unless it overrides this.
            return true;
        }
    }

    /**
     * Adds a new listener to be notified
     *
     * @param listener new listener to be added
     */
    public void addListener(SettingListener listener) {
        mListeners.add(listener);
    }

    protected void notifyListeners(Fragment fragment, BaseAdapter adapter) {
        // Each listener receives only the adapter. HashSet iteration order is unspecified, so
        // listeners must not rely on running in any particular order.
        for (SettingListener settingListener : mListeners) {
            settingListener.onStateChanged(adapter);
        }
    }

    public abstract BaseSetting clone();

    public enum SettingType {
        /**
         * Collection of settings to be added to a header
         */
        COLLECTION(true),
        /**
         * Section header
         */
        HEADER(true),
        /**
         * Setting with an ON/OFF switch
         */
        TOGGLE(false),
        /**
         * Setting with a list
         */
        LIST(false),
        /**
         * Setting with a text field
         */
        TEXT(false),
        /**
         * Setting with a seek bar
         */
        SEEKBAR(false),
        /**
         * Custom setting with an icon and any type of action
         */
        CUSTOM(false),
        /**
         * Setting with a progress bar
         */
        PROGRESS(false),
        /**
         * Setting with a custom ListItem layout
         */
        CUSTOM_LAYOUT(false);

        private boolean mIsGroup;

        SettingType(boolean isGroup) {
            mIsGroup = isGroup;
        }

        /**
         * Only COLLECTION and HEADER are groups, which match the GroupSetting subclasses.
         */
        public boolean isGroup() {
            return mIsGroup;
        }
    }

    @Override
    public String toString() {
        // The title is resolved through the application context and is empty when unset.
        return "Type=" + mType + ", ID=" + mId + ", title="
                + (mTitle != 0 ? WmcApplication.getContext().getString(mTitle) : "");
    }

}
