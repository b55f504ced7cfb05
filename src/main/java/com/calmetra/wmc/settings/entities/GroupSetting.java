package com.calmetra.wmc.settings.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains base group settings information
 */
public abstract class GroupSetting extends BaseSetting {

    private List<BaseSetting> mSettings = new ArrayList<>();

    protected GroupSetting(SettingType type) {
        super(type);
    }

    /**
     * Each child is cloned through its own clone(), so the copy's list and children are
     * independent. Base fields such as listeners remain shared.
     */
    protected GroupSetting(GroupSetting setting) {
        super(setting);

        for (BaseSetting s : setting.getSettings()) {
            getSettings().add(s.clone());
        }
    }

    /**
     * Get all settings that compose the group
     *
     * @return a list containing all the settings
     */
    public List<BaseSetting> getSettings() {
        // Returns the live list, so callers and the copy constructor modify the group directly.
        return mSettings;
    }

    public GroupSetting setId(String id) {
        mId = id;
        return this;
    }

    public GroupSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    public GroupSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    public GroupSetting setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public GroupSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    /**
     * Adds a new setting to the group
     *
     * @param setting new setting to be added
     * @return the group
     */
    public GroupSetting addSetting(BaseSetting setting) {
        // Null and duplicate settings are not checked; insertion order is kept.
        mSettings.add(setting);
        return this;
    }

    @Override
    public BaseSettingAction getAction() {
        return mAction;
    }

}
