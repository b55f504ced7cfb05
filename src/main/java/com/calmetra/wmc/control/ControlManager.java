package com.calmetra.wmc.control;

import com.calmetra.wmc.annotation.KeepProguard;

/**
 * This class allow to get the ControlManager instance.
 *
 */
@KeepProguard
public class ControlManager {

    /**
     * ControlManager singleton
     */
    private static volatile IControlManager sInstance = null;

    /**
     * Get ControlManager instance
     *
     * @return IControlManager instance
     */
    public static IControlManager getInstance() {
        // Double-checked locking: the volatile field lets other threads see a fully built
        // instance, and the second check stops two threads from each creating one.
        if (sInstance == null) {
            synchronized (ControlManager.class) {
                if (sInstance == null) {
                    sInstance = new ControlManagerImpl();
                }
            }
        }
        return sInstance;
    }
}
