package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Setting to display a preference with a list
 */
public class ListSetting extends BaseSetting {
    private int mDefaultValue = 0;
    private Collection<String> mListItems = new ArrayList<>();

    public ListSetting() {
        super(SettingType.LIST);
    }

    private ListSetting(ListSetting setting) {
        // Items are copied into a fresh list, so the copy's list is independent of the source's
        // list.
        super(setting);
        this.mDefaultValue = setting.mDefaultValue;
        for (String s : setting.getListItems()) {
            mListItems.add(s);
        }
    }

    @Override
    public void update(BaseSetting setting) {
        super.update(setting);
        final ListSetting listSetting = (ListSetting) setting;
        if (listSetting.getAction() != null) {
            mAction = listSetting.mAction;
        }
        if (!listSetting.getListItems().isEmpty()) {
            mListItems = listSetting.mListItems;
        }
    }

    /**
     * Returns the default state
     *
     * @return the default value
     */
    public int getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Returns a collection containing all the items of the list
     *
     * @return the collection with the items of the list
     */
    public Collection<String> getListItems() {
        return mListItems;
    }

    /**
     * Returns the number of items of the list
     *
     * @return the number of items of the list, zero if the list is null
     */
    public int getListItemsCount() {
        // setListItems can store null, and this count treats null as 0.
        return mListItems != null ? mListItems.size() : 0;
    }

    @Override
    public ListSettingAction getAction() {
        return (ListSettingAction) mAction;
    }

    public ListSetting setId(String id) {
        mId = id;
        return this;
    }

    public ListSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    public ListSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    public ListSetting setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public ListSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    public ListSetting setAvailableCriteria(boolean availableCriteria) {
        mAvailableCriteria = availableCriteria;
        return this;
    }

    public ListSetting setDefaultValue(int value) {
        mDefaultValue = value;
        return this;
    }

    public ListSetting setListItems(Collection<String> items) {
        // The caller's collection is kept by reference, not copied.
        mListItems = items;
        return this;
    }

    public ListSetting setAction(final ListSettingAction action) {
        mAction = action;
        return this;
    }

    @Override
    public boolean isAvailable() {
        // A list with 0 or 1 items reports unavailable even when enabled and its criteria hold.
        return super.isAvailable() && getListItemsCount() >= 2;
    }

    public static abstract class ListSettingAction extends BaseSettingAction {

        /**
         * Action handler to be executed when the state changes.
         * This method will execute the child's onStateChanged method and then notify all listeners
         *
         * @param setting       current setting
         * @param value         state value
         * @param adapter       reference to the adapter in order to make updates to the UI
         */
        public void executeOnStateChanged(Fragment fragment, final BaseAdapter adapter,
                                          final ListSetting setting, final int value) {
            // The action applies the new state before listeners are notified, so they observe it.
            // The adapter is not refreshed here; the SeekBarSetting version does refresh it.
            onStateChanged(fragment, adapter, value);
            setting.notifyListeners(fragment, adapter);
        }

        /**
         * Get the selected state
         *
         * @return selected state
         */
        public abstract int getState();

        /**
         * Action handler to be executed when the state changes
         *
         * @param fragment      fragment to be used
         * @param adapter       reference to the adapter in order to make updates to the UI
         * @param state         the selected state
         */
        protected abstract void onStateChanged(Fragment fragment, final BaseAdapter adapter,
                                               final int state);
    }

    public ListSetting setTextColor(int mTextColor) {
        this.mTextColor = mTextColor;
        return this;
    }

    @Override
    public ListSetting clone() {
        return new ListSetting(this);
    }

}
