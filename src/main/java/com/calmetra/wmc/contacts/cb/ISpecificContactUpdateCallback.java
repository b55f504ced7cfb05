package com.calmetra.wmc.contacts.cb;

/**
 * Interface that allows modules to follow the changes of one contact.
 */
public interface ISpecificContactUpdateCallback extends IBaseContactUpdateCallback {

    /**
     * Called when the contact changed.
     *
     * @param contactId Contact id.
     */
    void onContactChanged(long contactId);

    /**
     * Called when the contact photo changed.
     *
     * @param contactId Contact id.
     */
    void onContactPhotoChanged(long contactId);

    /**
     * Called when the contact was deleted.
     *
     * @param contactId Contact id.
     */
    void onContactDeleted(long contactId);
}
