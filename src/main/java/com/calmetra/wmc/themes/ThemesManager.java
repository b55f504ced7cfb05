/*
 * Gives out one lazily created theme service for the process and registers the themes setting.
 */
package com.calmetra.wmc.themes;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.SettingsManager;

@KeepProguard
public class ThemesManager {

    private static volatile IThemesManager sInstance;

    /**
     * The volatile field and the second check inside the lock ensure only one instance is created
     * even when threads race.
     */
    public static IThemesManager getInstance() {
        if (null == sInstance) {
            synchronized (ThemesManager.class) {
                if (null == sInstance) {
                    sInstance = new ThemesManagerImpl();
                }
            }
        }
        return sInstance;
    }

    public static void bindSettings() {
        SettingsManager.getInstance().bindSetting("setting_themes");
    }
}
