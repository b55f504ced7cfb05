package com.calmetra.wmc.settings.entities;

/**
 * Contains a group to be added to a header
 */
public class CollectionSetting extends GroupSetting {

    public CollectionSetting() {
        super(SettingType.COLLECTION);
    }

    /**
     * Child settings are deep-cloned by the GroupSetting copy constructor.
     */
    private CollectionSetting(CollectionSetting setting) {
        super(setting);
    }

    @Override
    public CollectionSetting clone() {
        return new CollectionSetting(this);
    }
}
