/*
 * Single shared executor for contacts-sync tasks that filters what it accepts before passing tasks
 * to BaseContactsExecutor. Full sync, full delete and cleanup tasks are always accepted. A
 * capabilities update is accepted only when contains() does not already report it. Any other type
 * is dropped with a trace log, and a full delete first calls clear().
 */
package com.calmetra.wmc.contacts.sync;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.BaseContactsExecutor;
import com.calmetra.wmc.contacts.BaseContactsExecutorTask;

import java.util.Comparator;

public class AndroidContactsSyncExecutor extends BaseContactsExecutor
        implements BaseContactsExecutorTask.IExecutionListener {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance; the
     * lock is only taken while the field is still null.
     */
    private static volatile AndroidContactsSyncExecutor sInstance;

    public static AndroidContactsSyncExecutor getInstance() {

        if (sInstance == null) {
            synchronized (AndroidContactsSyncExecutor.class) {
                if (sInstance == null) {
                    sInstance = new AndroidContactsSyncExecutor();
                }
            }
        }

        return sInstance;
    }

    private AndroidContactsSyncExecutor() {
        super();
        TAG = "AndroidContactsSyncExecutor";
    }

    @Override
    protected Comparator<Runnable> getComparator() {
        return null;
    }

    @Override
    public void execute(BaseContactsExecutorTask task) {

        if (isValid(task)) {

            if (task instanceof AndroidContactsSyncFullDeleteTask) {
                clear();
            }

            super.execute(task);
        } else {
            ReportManagerAPI.trace(TAG, "execute. Task discarded: " + task);
        }
    }

    private boolean isValid(BaseContactsExecutorTask task) {
        boolean isValid = true;

        // A null task matches none of the instanceof checks, so it is discarded and logged as
        // null.
        if (task instanceof AndroidContactsSyncUpdateCapabilitiesTask) {
            if (contains(task)) {
                isValid = false;
            }
        } else if ((task instanceof AndroidContactsSyncFullSyncTask)
                || (task instanceof AndroidContactsSyncFullDeleteTask)
                || (task instanceof AndroidContactsSyncCleanupTask)) {
            isValid = true;
        } else {
            isValid = false;
        }

        return isValid;
    }

}
