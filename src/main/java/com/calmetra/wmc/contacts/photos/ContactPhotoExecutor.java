/*
 * Runs contact photo tasks through one shared executor that filters requests before queuing them.
 * A low-priority request is dropped if a request with the same hash was accepted less than 500 ms
 * earlier. High-priority requests always pass, and any matching task the executor reports as
 * already contained is removed first. Queue ranking comes from ContactPhotoTaskComparator.
 */
package com.calmetra.wmc.contacts.photos;

import android.util.SparseArray;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.BaseContactsExecutor;
import com.calmetra.wmc.contacts.BaseContactsExecutorTask;

import java.util.Comparator;

/**
 * Thread pool executor implementation specific for loading contact photos.
 * It is used in {@link com.calmetra.wmc.contacts.photos.AndroidContactPhotoManager}
 */
public class ContactPhotoExecutor extends BaseContactsExecutor {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ContactPhotoExecutor sInstance = null;

    /**
     * Keyed by task hashCode, which comes only from the contact id, so photo and clean-photo tasks
     * for one contact share one timestamp.
     */
    private SparseArray<Long> mLastRequests = new SparseArray<>();

    /**
     * Private constructor for singleton access
     */
    private ContactPhotoExecutor() {
        super();
        TAG = "ContactPhotoExecutor";
    }

    /**
     * Returns the singleton instance
     */
    public static ContactPhotoExecutor getInstance() {
        if (sInstance == null) {
            synchronized (ContactPhotoExecutor.class) {
                if (sInstance == null) {
                    sInstance = new ContactPhotoExecutor();
                }
            }
        }
        return sInstance;
    }

    @Override
    protected Comparator<Runnable> getComparator() {
        return new ContactPhotoTaskComparator();
    }

    @Override
    public void execute(BaseContactsExecutorTask task) {
        if (isValid(task)) {
            super.execute(task);
        } else {
            ReportManagerAPI.trace(TAG, "execute. Task discarded");
        }
    }

    private boolean isValid(BaseContactsExecutorTask task) {
        boolean isValid = false;
        if (task instanceof AndroidContactPhotoTask || task instanceof AndroidContactCleanPhotoTask) {

            if (!task.isPriority()) {
                Long lastRequestTs = mLastRequests.get(task.hashCode());
                long diff = lastRequestTs != null ? lastRequestTs : -1l;
                // Example: a request accepted at 1000 ms causes a low-priority repeat at 1300 ms
                // to be dropped (300 < 500). The dropped request does not refresh the stamp, so a
                // repeat at 1600 ms passes.
                if (diff > 0 && System.currentTimeMillis() - diff < 500) {
                    // Discard low priority requests repeated within 500 ms
                    return isValid;
                }
            } else {
                if (contains(task)) {
                    remove(task);
                }
            }
            mLastRequests.put(task.hashCode(), System.currentTimeMillis());
            isValid = true;
        }
        return isValid;
    }

}
