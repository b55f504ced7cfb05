/*
 * Represents a CUSTOM setting whose action reacts to presses. It is built through chained setters.
 * A CustomSettingAction must be set before getAction() is called, and executeOnPress() hands the
 * fragment, adapter and setting to the subclass's onPress().
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

/**
 * Setting to display any custom item
 */
public class CustomSetting extends BaseSetting {

    public CustomSetting() {
        super(SettingType.CUSTOM);
    }

    private CustomSetting(CustomSetting setting) {
        super(setting);
    }

    @Override
    public void update(BaseSetting setting) {
        super.update(setting);
        // The argument must be a CustomSetting, and its getAction() casts in turn, so it also
        // needs a CustomSettingAction set.
        final CustomSetting customSetting = (CustomSetting) setting;
        if (customSetting.getAction() != null) {
            mAction = customSetting.mAction;
        }
    }

    @Override
    public CustomSettingAction getAction() {
        // The default base action is not a CustomSettingAction, so this cast throws
        // ClassCastException until setAction has been called.
        return (CustomSettingAction) mAction;
    }

    public CustomSetting setId(String id) {
        mId = id;
        return this;
    }

    public CustomSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    public CustomSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    public CustomSetting setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public CustomSetting setRightIcon(int icon) {
        mRightIcon = icon;
        return this;
    }

    public CustomSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    public CustomSetting setAvailableCriteria(boolean availableCriteria) {
        mAvailableCriteria = availableCriteria;
        return this;
    }

    public CustomSetting setAction(final CustomSettingAction action) {
        mAction = action;
        return this;
    }

    @Override
    public CustomSetting clone() {
        return new CustomSetting(this);
    }

    public static abstract class CustomSettingAction extends BaseSettingAction {
        public void executeOnPress(final Fragment fragment,
                                   final BaseAdapter adapter,
                                   final CustomSetting setting) {
            // Passes straight to onPress and, unlike ListSettingAction, does not notify the
            // setting's listeners.
            onPress(fragment, adapter, setting);
        }

        protected abstract void onPress(final Fragment fragment, final BaseAdapter adapter,
                                        final CustomSetting setting);
    }

    public CustomSetting setTextColor(int textColor) {
        mTextColor = textColor;
        return this;
    }

}
