package com.calmetra.wmc.contacts.cb;

/**
 * Interface that allows a list to know when its contacts are loaded.
 */
public interface IContactListLoadedCallback {

    /**
     * Called once the contact list is loaded.
     */
    void onContactListLoaded();
}
