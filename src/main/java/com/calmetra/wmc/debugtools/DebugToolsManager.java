/*
 * Lazily creates one DebugToolsManagerImpl on the first getInstance call, using double-checked
 * locking on a volatile field. Every later call returns that same instance, typed as
 * IDebugToolsManager.
 */
package com.calmetra.wmc.debugtools;

public class DebugToolsManager {

    /**
     * DebugToolsManager singleton
     */
    private static volatile IDebugToolsManager sInstance = null;

    /**
     * Get DebugToolsManager instance
     *
     * @return IDebugToolsManager instance
     */
    public static IDebugToolsManager getInstance() {
        if (sInstance == null) {
            synchronized (DebugToolsManager.class) {
                if (sInstance == null) {
                    sInstance = new DebugToolsManagerImpl();
                }
            }
        }
        return sInstance;
    }
}
