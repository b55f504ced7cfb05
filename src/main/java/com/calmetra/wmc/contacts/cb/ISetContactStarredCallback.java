package com.calmetra.wmc.contacts.cb;

/**
 * Interface that allows controllers to notify that the starred changed sync was done.
 */
public interface ISetContactStarredCallback {

    /**
     * Allows the caller of {@link ISetContactStarredCallback} to receive the result of the starred changed.
     *
     * @param isStarred         New contact starred. 'true' is starred, 'false' is non-starred
     * @param notifySystemStore True if the system store should be notified, otherwise False
     */
    void onContactStarredChanged(boolean isStarred, boolean notifySystemStore);
}
