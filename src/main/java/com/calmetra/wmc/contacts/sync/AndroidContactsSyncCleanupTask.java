/*
 * Wraps a request to delete disaggregated raw contacts as a task for the contacts executor, with
 * LOW thread priority and isPriority false; running it calls the data source once.
 */
package com.calmetra.wmc.contacts.sync;

import com.calmetra.wmc.contacts.BaseContactsExecutorTask;

public class AndroidContactsSyncCleanupTask extends BaseContactsExecutorTask {

    private AndroidContactsSyncDataSource mContactsDataSource;

    public AndroidContactsSyncCleanupTask(AndroidContactsSyncDataSource contactsDataSource) {
        mContactsDataSource = contactsDataSource;
    }

    @Override
    protected ThreadPriority getPriority() {
        return ThreadPriority.LOW;
    }

    @Override
    public boolean isPriority() {
        return false;
    }

    @Override
    protected void runTask() {
        mContactsDataSource.deleteDisaggregatedRawContacts();
    }

    /**
     * Hash and equality depend only on the class, so every cleanup task equals every other (hash
     * 31 plus the class hash) and any equality-based lookup treats them as one.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getClass().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AndroidContactsSyncCleanupTask";
    }

}
