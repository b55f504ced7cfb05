package com.calmetra.wmc.contacts.cb;

/**
 * Interface that allows modules to know that the contacts changed.
 */
public interface IGeneralContactUpdateCallback extends IBaseContactUpdateCallback {

    /**
     * Called when any contact changed, was added or removed.
     */
    void onContactsChanged();
}
