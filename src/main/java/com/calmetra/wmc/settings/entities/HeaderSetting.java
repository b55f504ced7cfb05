/*
 * Represents a HEADER group setting; cloning copies the base fields and a clone of each child
 * setting through GroupSetting.
 */
package com.calmetra.wmc.settings.entities;

import android.text.TextUtils;

/**
 * The header group of a set of settings
 */
public class HeaderSetting extends GroupSetting {

    public HeaderSetting() {
        super(SettingType.HEADER);
    }

    private HeaderSetting(HeaderSetting setting) {
        super(setting);
    }

    public boolean isVisible() {
        // Visible only when the id is neither null nor empty.
        return !TextUtils.isEmpty(mId);
    }

    @Override
    public HeaderSetting clone() {
        return new HeaderSetting(this);
    }

}
