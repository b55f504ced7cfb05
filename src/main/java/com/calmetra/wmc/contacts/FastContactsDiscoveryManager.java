package com.calmetra.wmc.contacts;

import com.calmetra.wmc.annotation.KeepProguard;

/**
 * <h1>com.calmetra.wmc.contacts</h1>
 * <p>
 * Fast Contacts Discovery Manager class which manages the Contacts Fast Discovery progress.
 * </p>
 */
@KeepProguard
public class FastContactsDiscoveryManager {
    // Data Members
    private static volatile IFastContactsDiscoveryManager sInstance;

    /**
     * Get the instance of the {@link IFastContactsDiscoveryManager}.
     *
     * @return The {@link IFastContactsDiscoveryManager} instance
     */
    public static IFastContactsDiscoveryManager getInstance() {
        // Double-checked locking on a volatile field, so only one implementation is ever created.
        // Its constructor registers for service state events.
        if (sInstance == null)
            synchronized (IFastContactsDiscoveryManager.class) {
                if (sInstance == null)
                    sInstance = new FastContactsDiscoveryManagerImpl();
            }
        return sInstance;
    }
}
