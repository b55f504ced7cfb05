/*
 * Creates one shared LocaleManagerImpl on first use, using double-checked locking on a volatile
 * field. It also registers the application language setting key with SettingsManager.
 */
package com.calmetra.wmc.locale;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.SettingsManager;

/**
 * Provides the locale manager instance.
 */
@KeepProguard
public class LocaleManager {

    private static volatile ILocaleManager sInstance;

    public static ILocaleManager getInstance() {
        if (sInstance == null) {
            synchronized (LocaleManager.class) {
                if (sInstance == null) {
                    sInstance = new LocaleManagerImpl();
                }
            }
        }
        return sInstance;
    }

    public static void bindSettings() {
        SettingsManager.getInstance().bindSetting("setting_application_language");

    }
}
