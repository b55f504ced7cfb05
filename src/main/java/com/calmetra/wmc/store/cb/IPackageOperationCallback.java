package com.calmetra.wmc.store.cb;

/**
 * Callback to be used for every package operation.
 */
public interface IPackageOperationCallback
{
    /**
     * Called when the operation finishes.
     */
    void onOperationFinished();

    /**
     * Called when the operation was canceled.
     */
    void onOperationCanceled();

    /**
     * Called when the operation fails.
     */
    void onOperationFailed();
}
