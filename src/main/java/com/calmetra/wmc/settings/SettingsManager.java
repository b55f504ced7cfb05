package com.calmetra.wmc.settings;

import com.calmetra.wmc.annotation.KeepProguard;

/**
 * Singleton access point to the settings manager. Clients subscribe to the manager and let it handle
 * the setting lifecycle.
 */
@KeepProguard
public class SettingsManager {

    /**
     * volatile is needed so the double-checked lock hands other threads a fully constructed
     * instance.
     */
    private static volatile ISettingsManager sInstance;

    /**
     * static method to retrieve a unique instance of the manager
     *
     * @return ISettingsManager a reference to the actual manager implementation
     */
    public static ISettingsManager getInstance() {
        // The lock is taken only while no instance exists. The inner check stops two threads that
        // both passed the outer one from each creating a manager.
        if (sInstance == null) {
            synchronized (SettingsManager.class) {
                if (sInstance == null) {
                    sInstance = new SettingsManagerImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * Responsible for getting notified when the manager has completed setting the state for all settings
     */
    public interface ISettingsStateListener {

        /**
         * @param ready is responsible for signalling overall settings update status
         */
        void onSettingsStateChanged(boolean ready);
    }
}
