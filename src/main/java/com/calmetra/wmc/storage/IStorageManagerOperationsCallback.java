package com.calmetra.wmc.storage;

/**
 * Callback for storage mount and unmount events, registered through subscribeStorageOperations.
 */
public interface IStorageManagerOperationsCallback {

    /**
     * Called when the media is mounted
     */
    void onActionMediaMounted();

    /**
     * Called when the media is unmounted
     */
    void onActionMediaUnmounted();
}
