package com.calmetra.wmc.contacts.cb;

/**
 * Interface used to notify when a contact photo is loaded.
 *
 */
public interface IContactPhotoLoadedCallback {
    /**
     * Callback to notify when a contact photo is loaded.
     *
     * @param contactId Id of the contact whom photo was loaded.
     */
    void onPhotoLoaded(long contactId);
}
