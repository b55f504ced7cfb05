/*
 * Low-priority task that asks the data source to create missing raw contacts for one range of
 * contact IDs, given by its first and last ID. Two tasks with the same bounds are equal, whatever
 * data source they hold.
 */
package com.calmetra.wmc.contacts.sync;

import com.calmetra.wmc.contacts.BaseContactsExecutorTask;

public class AndroidContactsSyncFullSyncTask extends BaseContactsExecutorTask {

    private AndroidContactsSyncDataSource mContactsDataSource;
    /**
     * The bounds come from the lowest and highest ID of one sorted batch built by the manager;
     * only the bounds travel, not the IDs between them.
     */
    private long mFirstContactId;
    private long mLastContactId;

    public AndroidContactsSyncFullSyncTask(AndroidContactsSyncDataSource contactsDataSource,
            long firstContactId, long lastContactId) {
        mContactsDataSource = contactsDataSource;
        mFirstContactId = firstContactId;
        mLastContactId = lastContactId;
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
        mContactsDataSource.createMissingRawContacts(mFirstContactId, mLastContactId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XOR-ing its high and low 32 bits; for bounds 5 and 7
        // the result is 31*(31+5)+7 = 1123.
        result = prime * result + (int) (mFirstContactId ^ (mFirstContactId >>> 32));
        result = prime * result + (int) (mLastContactId ^ (mLastContactId >>> 32));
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
        AndroidContactsSyncFullSyncTask other = (AndroidContactsSyncFullSyncTask) obj;
        if (mFirstContactId != other.mFirstContactId)
            return false;
        if (mLastContactId != other.mLastContactId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AndroidContactsSyncFullSyncTask [mFirstContactId=" + mFirstContactId
                + ", mLastContactId=" + mLastContactId + "]";
    }

}
