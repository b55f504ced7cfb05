package com.calmetra.wmc.contacts.cb;

import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;

/**
 * Interface that allows controllers to receive the clean photo of a contact after it is loaded.
 */
public interface IContactCleanPhotoLoadedCallback {

    /**
     * Allows the caller of {@link IContactCleanPhotoLoadedCallback} to receive the contact clean photo.
     *
     * @param photo     Contact clean photo.
     * @param contactId Contact id.
     */
    void onPhotoLoaded(ContactPhotoBitmap photo, long contactId);
}
