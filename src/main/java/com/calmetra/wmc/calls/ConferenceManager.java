package com.calmetra.wmc.calls;

import com.calmetra.wmc.calls.cb.IConferenceManager;

/**
 * Provides the manager of the possible conference calls in progress
 */
public class ConferenceManager {

    /**
     * Volatile is needed for the double-checked locking below, so other threads see a fully built
     * instance.
     */
    private static volatile IConferenceManager sInstance;

    //Singleton
    public static IConferenceManager getInstance() {
        // Fast path without locking once the instance exists.
        if (sInstance == null) {
            synchronized (ConferenceManager.class) {
                if (sInstance == null) {
                    // Checked again under the lock, so only one ConferenceManagerImpl is ever
                    // created.
                    sInstance = new ConferenceManagerImpl();
                }
            }
        }
        return sInstance;
    }
}
