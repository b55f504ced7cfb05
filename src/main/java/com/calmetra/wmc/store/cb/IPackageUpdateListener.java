package com.calmetra.wmc.store.cb;

/**
 * Callback to be used when a package updates.
 */
public interface IPackageUpdateListener
{
    /**
     * Called when the package with the given id gets a new update.
     */
    void onNewUpdate(String packageId);
}
