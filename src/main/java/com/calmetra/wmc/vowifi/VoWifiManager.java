/*
 * Lazily creates one shared VoWifiManagerImpl behind the IVoWifiManager interface, and offers a
 * hook that binds the VoWifi setting in SettingsManager.
 */
package com.calmetra.wmc.vowifi;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.vowifi.cb.IVoWifiManager;

/**
 * Provides the VoWifi manager singleton <br>
 */
@KeepProguard
public class VoWifiManager {

    private static volatile IVoWifiManager sInstance;

    /**
     * Get VoWifiManager instance
     *
     * @return IVoWifiManager
     */
    public static IVoWifiManager getInstance() {
        // Double-checked locking: the volatile field and the second null check inside the lock
        // stop concurrent first callers from building two instances.
        if (sInstance == null) {
            synchronized (VoWifiManager.class) {
                if (sInstance == null) {
                    sInstance = new VoWifiManagerImpl();
                }
            }
        }

        return sInstance;
    }

    /**
     * Bind Vowifi Settings
     */
    public static void bindSettings() {
        SettingsManager.getInstance().bindSetting("setting_vowifi");
    }

}
