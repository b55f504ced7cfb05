package com.calmetra.wmc.media;

public class MediaManager {

    /**
     * The singleton instance
     */
    private static volatile IMediaManager sInstance = null;

    /**
     * Get the instance to use.
     *
     * @return Instance to perform the actions
     */
    public static IMediaManager getInstance() {
        // Double-checked locking. volatile makes the fully built instance visible to other
        // threads.
        if (sInstance == null) {
            synchronized (MediaManager.class) {
                if (sInstance == null) {
                    sInstance = new MediaManagerImpl();
                }
            }
        }

        return sInstance;
    }
}
