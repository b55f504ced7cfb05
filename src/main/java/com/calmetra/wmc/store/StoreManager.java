package com.calmetra.wmc.store;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.SettingsManager;

/**
 * Facade class for {@link com.calmetra.wmc.store.StoreManagerImpl}
 */
@KeepProguard
public class StoreManager {

    private static volatile IStoreManager sInstance;

    /**
     * @return Retrieves the single instance of {@link com.calmetra.wmc.store.IStoreManager}
     */
    public static IStoreManager getInstance() {
        // Double-checked locking. volatile makes other threads see a fully built instance. The
        // inner check stops two threads that passed the outer one from each creating an instance.
        if (sInstance == null) {
            synchronized (StoreManager.class) {
                if (sInstance == null) {
                    sInstance = new StoreManagerImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * Binds settings related to this module to their respective keys
     */
    public static void bindSettings() {
        SettingsManager.getInstance().bindSetting("setting_inapp_store");
    }
}
