package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

/**
 * Setting to display a preference with seek bar
 */
public class SeekBarSetting extends BaseSetting {
    /**
     * Both limits stay 0 until setLimits is called. There is no check that min does not exceed
     * max.
     */
    private int mMin = 0;
    private int mMax = 0;

    public SeekBarSetting() {
        super(SettingType.SEEKBAR);
    }

    private SeekBarSetting(SeekBarSetting setting) {
        super(setting);
        this.mMin = setting.mMin;
        this.mMax = setting.mMax;
    }

    @Override
    public void update(BaseSetting setting) {
        super.update(setting);
        // The argument must be a SeekBarSetting, otherwise ClassCastException. Unlike title or
        // icons, the limits are always overwritten, so a source that never had setLimits called
        // resets both to 0.
        final SeekBarSetting seekBarSetting = (SeekBarSetting) setting;
        if (seekBarSetting.getAction() != null) {
            mAction = seekBarSetting.mAction;
        }
        mMin = seekBarSetting.mMin;
        mMax = seekBarSetting.mMax;
    }

    @Override
    public SeekBarSettingAction getAction() {
        // The cast throws ClassCastException unless a SeekBarSettingAction was set; the default
        // action is not one.
        return (SeekBarSettingAction) mAction;
    }

    public int getMin() {
        return mMin;
    }

    public int getMax() {
        return mMax;
    }

    public SeekBarSetting setId(String id) {
        mId = id;
        return this;
    }

    public SeekBarSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    public SeekBarSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    public SeekBarSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    public SeekBarSetting setAvailableCriteria(boolean availableCriteria) {
        mAvailableCriteria = availableCriteria;
        return this;
    }

    public SeekBarSetting setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public SeekBarSetting setAction(final SeekBarSettingAction action) {
        mAction = action;
        return this;
    }

    public SeekBarSetting setLimits(int min, int max) {
        this.mMin = min;
        this.mMax = max;
        return this;
    }

    @Override
    public SeekBarSetting clone() {
        return new SeekBarSetting(this);
    }

    public static abstract class SeekBarSettingAction extends BaseSettingAction {

        /**
         * Action handler to be executed when the state changes.
         * This method will execute the child's onValueChanged method
         * notify the adapter and then notify all listeners
         *
         * @param setting       current setting
         * @param value         state value
         * @param adapter       reference to the adapter in order to make updates to the UI
         */
        public void executeOnValueChanged(Fragment fragment, final BaseAdapter adapter, final SeekBarSetting setting, final int value) {
            // Order: the value is stored, then the adapter is refreshed, then listeners are
            // notified. The adapter must be non-null here, unlike in the ListSetting equivalent.
            onValueChanged(value);
            adapter.notifyDataSetChanged();
            setting.notifyListeners(fragment, adapter);
        }

        /**
         * Get the selected value
         *
         * @return selected value
         */
        public abstract int getValue();

        /**
         * Get the text value, given the selected state
         *
         * @param fragment      fragment to be used
         * @param value         state value
         * @return text value associated with the seek position
         */
        public String getValueText(Fragment fragment, final int value) {
            // The default text is the plain decimal value; for example, 42 becomes "42".
            return String.valueOf(value);
        }

        /**
         * Action handler to be executed when the state changes
         *
         * @param value         state value
         */
        protected abstract void onValueChanged(final int value);
    }

}
