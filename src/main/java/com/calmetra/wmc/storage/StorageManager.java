/*
 * Holds one shared IStorageManager, created lazily as a StorageManagerImpl, and receives storage
 * broadcasts for it. Each broadcast makes sure the instance exists, has an existing one recreate
 * its directories, then passes the intent action to storageStateChanged.
 */
package com.calmetra.wmc.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * This class is responsible for storage operations management
 */
public class StorageManager extends BroadcastReceiver {

    /**
     * Singleton object
     */
    private static volatile IStorageManager sInstance;

    /**
     * Get instance
     */
    public static IStorageManager getInstance() {
        // Double-checked locking: the volatile field lets this unlocked check skip the lock once
        // the instance exists.
        if (sInstance == null) {
            synchronized (StorageManager.class) {
                if (sInstance == null) {
                    sInstance = new StorageManagerImpl();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "StorageManager", "Storage state changed " + intent);

        if (sInstance == null) {
            sInstance = new StorageManagerImpl();
        } else {
            getInstance().initializeDirectoriesToStore();
        }

        getInstance().storageStateChanged(intent.getAction());
    }
}
