package com.calmetra.wmc.presence;

import com.calmetra.wmc.annotation.KeepProguard;

/**
 * Class to handle presence service data.
 *
 */
@KeepProguard
public class PresenceManager {

    /**
     * Avatar size.
     */
    public static final int AVATAR_SIZE = 140;

    /**
     * Volatile is required for the double-checked locking below, so another thread never sees a
     * partly constructed instance.
     */
    private static volatile IPresenceManager sInstance = null;

    /**
     * Returns Presence Manager impl
     *
     * @return instance
     */
    public static IPresenceManager getInstance() {
        if (sInstance == null) {
            synchronized (PresenceManager.class) {
                if (sInstance == null) {
                    sInstance = new PresenceManagerImpl();
                }
            }
        }

        return sInstance;
    }


}
