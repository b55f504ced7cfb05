package com.calmetra.wmc.capabilities;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.SettingsManager;

/**
 * Manages the capabilities of multiples peers.
 *
 * <p>This class allows to fetch capabilities and subscribe events of changes in the capabilities.
 * <p>A capability is a feature, content type or other service supported by the vendor, which can be
 * used for customization or branding purposes.
 */
@KeepProguard
public class CapabilitiesManager {

    /**
     * The instance of the capabilities manager.
     */
    private static volatile ICapabilitiesManager sInstance = null;

    /**
     * Gets or instantiates the api capabilities manager.
     *
     * @return The api capabilities manager instance.
     */
    public static ICapabilitiesManager getInstance() {
        // Double-checked locking. Because sInstance is volatile, threads that skip the lock still
        // see a fully constructed instance.
        if (sInstance == null) {
            synchronized (CapabilitiesManager.class) {
                // The second check inside the lock stops two racing threads from each creating an
                // instance.
                if (sInstance == null) {
                    sInstance = new CapabilitiesManagerImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * Binds the required settings to the settings manager.
     */
    public static void bindSettings() {
        SettingsManager.getInstance().bindSetting("setting_scan_address_book");
    }

}
