/*
 * Merges queued capability updates for the Android contacts sync into one pass over the data
 * source. Work happens only when the sync executor's isIdle() returns false; otherwise the task
 * returns without touching the data source. In that case it drains all other pending tasks of this
 * class from the executor and folds their capabilities together with its own. Non-RCS entries
 * become numbers whose RCS entries are deleted, and RCS entries are keyed by international number
 * for a capabilities update. Equality and hash depend only on the capabilities collection, so
 * tasks with equal collections count as duplicates.
 */
package com.calmetra.wmc.contacts.sync;

import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.BaseContactsExecutorTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Android Contacts Sync Update Capabilities Task
 */
public class AndroidContactsSyncUpdateCapabilitiesTask extends BaseContactsExecutorTask {

    // @formatter:off
    /** The Contacts Data Source */
    private AndroidContactsSyncDataSource mContactsDataSource;
    /** The Capabilities Set */
    private Collection<Capabilities> mCapabilitiesSet;
    // @formatter:on

    /**
     * Constructor
     * 
     * @param dataSource The Contacts Data Source
     * @param capabilitiesSet The Capabilities Set
     */
    public AndroidContactsSyncUpdateCapabilitiesTask(
            AndroidContactsSyncDataSource dataSource, Collection<Capabilities> capabilitiesSet) {
        mContactsDataSource = dataSource;
        // The collection is kept by reference, so later changes made through the caller's
        // reference show up in getCapabilities, equals and hashCode.
        mCapabilitiesSet = capabilitiesSet;
    }

    /**
     * Get the Capabilities
     * 
     * @return The new capabilities
     */
    public Collection<Capabilities> getCapabilities() {
        // Returned as is, including null. A task that drained this one reads it to merge its
        // capabilities.
        return mCapabilitiesSet;
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.contacts.BaseContactsExecutorTask#getPriority()
     */
    @Override
    protected ThreadPriority getPriority() {
        return ThreadPriority.LOW;
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.contacts.BaseContactsExecutorTask#isPriority()
     */
    @Override
    public boolean isPriority() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.contacts.BaseContactsExecutorTask#runTask()
     */
    @Override
    protected void runTask() {
        // When isIdle() is true, nothing below runs and neither data source method is called.
        if (!AndroidContactsSyncExecutor.getInstance().isIdle()) {
            // A HashSet relies on the equals and hashCode below, so drained tasks with equal
            // capability collections collapse into one entry. Its iteration order is not the queue
            // order.
            Set<AndroidContactsSyncUpdateCapabilitiesTask> tasks = new HashSet<AndroidContactsSyncUpdateCapabilitiesTask>();
            // Pulls pending tasks of this same class into the set so their capabilities are
            // applied in this single run.
            AndroidContactsSyncExecutor.getInstance().filteredDrainTo(
                    AndroidContactsSyncUpdateCapabilitiesTask.class, tasks);
            List<String> numbers = new ArrayList<String>();
            Map<String, Capabilities> newRCSContacts = new HashMap<String, Capabilities>();
            Collection<Capabilities> capabilitiesSet;
            String number;
            // Gather own task information.
            if (mCapabilitiesSet != null) {
                for (Capabilities c : mCapabilitiesSet) {
                    // Getting the MSISDN
                    number = ChatUtils.getInternationalUsername(c.getUri());
                    // Only this task's entries are read here, and nothing is removed from
                    // newRCSContacts. If this task lists a number first as RCS and then as
                    // non-RCS, it ends up in both lists.
                    if (!c.isRCSe()) {
                        numbers.add(number);
                    } else {
                        newRCSContacts.put(number, c);
                    }
                }
            }
            // Gather the remaining tasks information.
            for (AndroidContactsSyncUpdateCapabilitiesTask task : tasks) {
                capabilitiesSet = task.getCapabilities();
                if (capabilitiesSet != null) {
                    for (Capabilities c : capabilitiesSet) {
                        // Getting the MSISDN
                        number = ChatUtils.getInternationalUsername(c.getUri());
                        // For drained tasks, a non-RCS entry also cancels any earlier RCS update
                        // for that number. For example, if this task marks number A as RCS and a
                        // drained task marks A as non-RCS, A is only deleted.
                        if (!c.isRCSe()) {
                            numbers.add(number);
                            newRCSContacts.remove(number);
                        } else {
                            // put replaces any earlier capabilities for the number. numbers is a
                            // list, so a number can appear in it more than once.
                            newRCSContacts.put(number, c);
                        }
                    }
                }
            }
            // Update Contacts data source.
            if (!numbers.isEmpty()) { // Delete the rcs entries
                String[] numbersArray = numbers.toArray(new String[numbers.size()]);
                // Deletion is called before the update, so for a number present in both lists the
                // update call comes last.
                mContactsDataSource.deleteRcsEntries(numbersArray);
            }
            if (!newRCSContacts.isEmpty()) { // Update contacts capabilities
                mContactsDataSource.updateContactCapabilities(newRCSContacts);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AndroidContactsSyncUpdateCapabilitiesTask that = (AndroidContactsSyncUpdateCapabilitiesTask) o;

        // Delegates to the collection's own equals; two tasks with null collections are equal.
        return mCapabilitiesSet != null ? mCapabilitiesSet.equals(that.mCapabilitiesSet)
                : that.mCapabilitiesSet == null;

    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Kept consistent with equals: a null collection hashes to 0.
        return mCapabilitiesSet != null ? mCapabilitiesSet.hashCode() : 0;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder numbers = new StringBuilder();
        if (mCapabilitiesSet != null) {
            for (Capabilities capabilities : mCapabilitiesSet) {
                // Usernames are concatenated with no separator, and an entry with a null URI
                // prints "null".
                numbers.append(capabilities.getUri() != null ? capabilities.getUri().getUsername()
                        : "null");
            }
        }

        return "AndroidContactsSyncUpdateCapabilitiesTask [numbers=" + numbers + "]";
    }

}
