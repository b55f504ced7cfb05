/*
 * Represents a PROGRESS setting with a label resource and an optional accessory flag. Its
 * ProgressSettingAction reports whether work is running, which makes the item inactive while it
 * runs. The copy constructor and update() carry the label and flag over.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

/**
 * Setting to display a preference with a progress bar
 */
public class ProgressSetting extends BaseSetting {

    private int mProgressLabel = 0;
    /**
     * Null means not set, which lets update() tell "not given" apart from an explicit false.
     */
    private Boolean mShowAccessory = null;

    public ProgressSetting() {
        super(SettingType.PROGRESS);
    }

    private ProgressSetting(ProgressSetting setting) {
        super(setting);
        mProgressLabel = setting.mProgressLabel;
        mShowAccessory = setting.mShowAccessory;
    }

    @Override
    public void update(BaseSetting setting) {
        super.update(setting);
        // The argument must be a ProgressSetting holding a ProgressSettingAction, because
        // getAction() casts.
        final ProgressSetting progressSetting = (ProgressSetting) setting;
        if (progressSetting.getAction() != null) {
            mAction = progressSetting.mAction;
        }
        // A label of 0 or a null accessory flag in the argument keeps the current value.
        if (progressSetting.getProgressLabel() != 0) {
            mProgressLabel = progressSetting.mProgressLabel;
        }
        if (progressSetting.mShowAccessory != null) {
            mShowAccessory = progressSetting.mShowAccessory;
        }
    }

    @Override
    public ProgressSettingAction getAction() {
        return (ProgressSettingAction) mAction;
    }

    public int getProgressLabel() {
        return mProgressLabel;
    }

    public boolean showAccessory() {
        // Compares by reference. setShowAccessory autoboxes through Boolean.valueOf, which returns
        // the shared Boolean.TRUE instance, so a true set there passes and null gives false.
        return mShowAccessory == Boolean.TRUE;
    }

    public ProgressSetting setId(String id) {
        mId = id;
        return this;
    }

    public ProgressSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    public ProgressSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    public ProgressSetting setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public ProgressSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    public ProgressSetting setAction(final ProgressSettingAction action) {
        mAction = action;
        return this;
    }

    public ProgressSetting setRightIcon(int icon) {
        mRightIcon = icon;
        return this;
    }

    public ProgressSetting setProgressLabel(int progressLabel) {
        mProgressLabel = progressLabel;
        return this;
    }

    public ProgressSetting setShowAccessory(boolean showAccessory) {
        mShowAccessory = showAccessory;
        return this;
    }

    @Override
    public ProgressSetting clone() {
        return new ProgressSetting(this);
    }

    public static abstract class ProgressSettingAction extends BaseSettingAction {

        public void executeOnPress(final Fragment fragment,
                                   final BaseAdapter adapter,
                                   final ProgressSetting setting) {
            // Calls the no-argument onPress only; the fragment, adapter and setting are not passed
            // on, and no listeners are notified.
            onPress();
        }

        @Override
        public boolean isActive() {
            // The item is inactive exactly while isRunning() returns true.
            return !isRunning();
        }

        public abstract boolean isRunning();

        protected abstract void onPress();

        public int getValue(Fragment fragment, BaseAdapter adapter) {
            // This and getTotal and getRemaining return -1 unless a subclass overrides them.
            return -1;
        }

        public long getTotal() {
            return -1;
        }

        public long getRemaining() {
            return -1;
        }
    }

}
