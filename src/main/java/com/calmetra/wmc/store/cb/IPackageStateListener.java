package com.calmetra.wmc.store.cb;

import com.calmetra.wmc.store.entities.BasePackage;

/**
 * Callback to be used when the state of a package changes during install/uninstall.
 */
public interface IPackageStateListener
{
    /**
     * The state of a package changed.
     * @param packageId The package id
     * @param newState The new state
     */
    void onStateChanged(String packageId, BasePackage.State newState);
}
