/*
 * Builds one sync adapter shared by the whole process, the first time the service is created, and
 * returns its binder each time the sync manager binds.
 */
package com.calmetra.wmc.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's contacts sync adapter to the system's sync manager.
 */
public class ContactSyncService extends Service {

    private static ContactSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        // Locking on the class means creations that overlap still build only one adapter.
        synchronized (ContactSyncService.class) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ContactSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
