package com.calmetra.wmc.store.cb;

/**
 * Callback to be used to get the file download progress during a package installation.
 */
public interface IPackageInstallProgressListener
{
    /**
     * Called when the package install task progress is updated.
     * @param packageId The package id
     * @param percentage The progress percentage
     */
    void onProgressUpdated(String packageId, int percentage);
}
