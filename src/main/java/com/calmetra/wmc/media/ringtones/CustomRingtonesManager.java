package com.calmetra.wmc.media.ringtones;

/**
 * Singleton class for a global access to Custom Ringtones Manager
 * <p/>
 */
public class CustomRingtonesManager {

    // Singleton instance
    private static volatile ICustomRingtonesManager sInstance = null;

    /**
     * Get instance.
     *
     * @return instance
     */
    public static ICustomRingtonesManager getInstance() {
        // Double-checked locking: the volatile field makes the unlocked read see a fully built
        // instance, and the second check inside the lock keeps two threads from each creating one.
        if (sInstance == null) {
            synchronized (CustomRingtonesManager.class) {
                if (sInstance == null) {
                    sInstance = new CustomRingtonesManagerImpl();
                }
            }
        }
        return sInstance;
    }
}
