package com.calmetra.wmc.store.cb;

/**
 * Callback to be used when the list of available and/or installed packages changes.
 */
public interface IPackageListListener
{
    /**
     * Called when the list of available or installed packages changes. The call carries no
     * details.
     */
    void onPackageListChanged();
}
