/*
 * Carries the inputs for one cached-photo load (the callback to notify, the contact id and a
 * priority flag), while a subclass supplies runTask. Priority decides both the thread priority and
 * the task's ranking in ContactPhotoTaskComparator. Equality and hashing depend only on the
 * contact id, and the executor relies on this to spot repeated requests.
 */
package com.calmetra.wmc.contacts.photos;

import com.calmetra.wmc.contacts.BaseContactsExecutorTask;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;

/**
 * Task used to get the contact photo
 */
public abstract class AndroidContactPhotoTask extends BaseContactsExecutorTask {

    /**
     * May be null; the manager then loads into the cache without notifying anyone.
     */
    private IContactPhotoLoadedCallback mCallback;
    private long mContactId;
    private boolean mIsPriority;

    /**
     * Construtor
     *
     * @param cb        callback to notify when the task is finished
     * @param contactId contact id whose photo to load
     * @param prioritize isPriority indicator
     */
    public AndroidContactPhotoTask(IContactPhotoLoadedCallback cb, long contactId,
                                   boolean prioritize) {
        mCallback = cb;
        mContactId = contactId;
        mIsPriority = prioritize;
    }

    public IContactPhotoLoadedCallback getCallback() {
        return mCallback;
    }

    public long getContactId() {
        return mContactId;
    }

    @Override
    public boolean isPriority() {
        return mIsPriority;
    }

    @Override
    protected ThreadPriority getPriority() {
        return isPriority() ? ThreadPriority.HIGH : ThreadPriority.LOW;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Same fold as in the clean-photo task: contactId 5 gives 36, so both task types for one
        // contact produce the same hash.
        result = prime * result + (int) (mContactId ^ (mContactId >>> 32));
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
        AndroidContactPhotoTask other = (AndroidContactPhotoTask) obj;
        if (mContactId != other.mContactId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AndroidContactPhotoTask [contactId=" + mContactId
                + ", prioritize=" + mIsPriority + "]";
    }
}
