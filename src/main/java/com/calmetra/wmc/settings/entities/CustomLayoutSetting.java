/*
 * Represents a CUSTOM_LAYOUT setting that carries two extra strings, an extra string and a class
 * path, besides the base state. Its chained setters return this. The copy constructor and update()
 * carry both strings over.
 */
package com.calmetra.wmc.settings.entities;

/**
 * Setting to display any custom item
 */
public class CustomLayoutSetting extends BaseSetting {
    private String mExtraString;
    private String mClassPath;

    public CustomLayoutSetting() {
        super(SettingType.CUSTOM_LAYOUT);
    }

    private CustomLayoutSetting(CustomLayoutSetting setting) {
        super(setting);
        mExtraString = setting.getExtraString();
        mClassPath = setting.getClassPath();
    }

    @Override
    public void update(BaseSetting setting) {
        super.update(setting);
        // The argument must be a CustomLayoutSetting; any other subclass throws ClassCastException
        // here.
        final CustomLayoutSetting customSetting = (CustomLayoutSetting) setting;
        // getAction() returns mAction without a cast, so a null action in the argument keeps the
        // current one.
        if (customSetting.getAction() != null) {
            mAction = customSetting.mAction;
        }
        // A null string in the argument keeps the current value, unlike the base custom title,
        // which is always overwritten.
        if (customSetting.getExtraString() != null) {
            mExtraString = customSetting.getExtraString();
        }
        if (customSetting.getClassPath() != null) {
            mClassPath = customSetting.getClassPath();
        }
    }

    @Override
    public BaseSettingAction getAction() {
        return mAction;
    }

    public CustomLayoutSetting setId(String id) {
        mId = id;
        return this;
    }

    public CustomLayoutSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    public CustomLayoutSetting setAvailableCriteria(boolean availableCriteria) {
        mAvailableCriteria = availableCriteria;
        return this;
    }

    /**
     * Only accepts a CustomSettingWithViewAction, though getAction() returns it as a plain
     * BaseSettingAction.
     */
    public CustomLayoutSetting setAction(final CustomSettingWithViewAction action) {
        mAction = action;
        return this;
    }

    @Override
    public CustomLayoutSetting clone() {
        return new CustomLayoutSetting(this);
    }

    public CustomLayoutSetting setExtraString(String extra) {
        mExtraString = extra;
        return this;
    }

    public String getExtraString() {
        return mExtraString;
    }

    public static abstract class CustomSettingWithViewAction extends BaseSettingAction {

    }

    public CustomLayoutSetting setClassPath(String classPath) {
        mClassPath = classPath;
        return this;
    }

    public String getClassPath() {
        return mClassPath;
    }
}
