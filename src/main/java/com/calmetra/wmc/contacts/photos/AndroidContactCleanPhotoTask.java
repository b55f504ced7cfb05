/*
 * Holds the inputs for one clean-photo load (the callback, the contact id and a priority flag) and
 * leaves the actual work to a subclass's runTask. The priority flag picks the thread priority.
 * Equality and hashing use only the contact id, so the executor treats two tasks for the same
 * contact as the same request whatever their callback or priority.
 */
package com.calmetra.wmc.contacts.photos;

import com.calmetra.wmc.contacts.BaseContactsExecutorTask;
import com.calmetra.wmc.contacts.cb.IContactCleanPhotoLoadedCallback;

/**
 * Task used to load a clean contact photo
 */
public abstract class AndroidContactCleanPhotoTask extends BaseContactsExecutorTask {

    private IContactCleanPhotoLoadedCallback mCallback;
    private long mContactId;
    private boolean mIsPriority;

    /**
     * Construtor
     *
     * @param cb callback
     * @param contactId Contact id
     * @param prioritize isPriority indicator
     */
    public AndroidContactCleanPhotoTask(IContactCleanPhotoLoadedCallback cb, long contactId,
                                        boolean prioritize) {
        mCallback = cb;
        mContactId = contactId;
        mIsPriority = prioritize;
    }

    public IContactCleanPhotoLoadedCallback getCallback() {
        return mCallback;
    }

    @Override
    public boolean isPriority() {
        return mIsPriority;
    }

    public long getContactId() {
        return mContactId;
    }

    @Override
    protected ThreadPriority getPriority() {
        return isPriority() ? ThreadPriority.HIGH : ThreadPriority.LOW;
    }

    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves. For contactId 5 the
        // result is 31 * 1 + 5 = 36.
        result = prime * result + (int) (mContactId ^ (mContactId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares runtime classes, so only tasks built by the same anonymous subclass can be
        // equal, even when the contact ids match.
        if (getClass() != obj.getClass())
            return false;
        AndroidContactCleanPhotoTask other = (AndroidContactCleanPhotoTask) obj;
        if (mContactId != other.mContactId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "AndroidContactCleanPhotoTask [contactId=" + mContactId
                + ", prioritize=" + mIsPriority + "]";
    }

}
