package com.calmetra.wmc.contacts.cb;

/**
 * Interface that allows modules to know when the contacts cache is loaded.
 */
public interface IContactCacheLoadedCallback {

    /**
     * Called once the contacts cache is loaded.
     */
    void onCacheLoaded();
}
