package com.calmetra.wmc.contacts.list.ui;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Buffers all the operations that affect the UI of the contacts list
 * (i.e. change capabilities, contact updated, etc)
 *
 */
public class ContactsListOperationBuffer {

    private ContactsListPagerFragment mContactsList;
    private volatile boolean mTimerRunning = false;
    private long mUIUpdateStartTime;
    /**
     * Concurrent-backed sets let callers add entries while the timer thread reads and clears them.
     */
    private Set<Long> mContactsUpdated = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    private Set<URI> mPeersUpdated = Collections.newSetFromMap(new ConcurrentHashMap<URI, Boolean>());
    private Object mContactsListLock = new Object();

    public ContactsListOperationBuffer() {
        resetOperations();
    }

    public void subscribeChanges(ContactsListPagerFragment listener) {

        mContactsList = listener;
    }

    public void unsubscribe() {

        // This uses the same lock as the timer task, so a refresh in progress finishes before the
        // list reference and pending changes are cleared.
        synchronized (mContactsListLock) {
            mContactsList = null;
            resetOperations();
        }
    }

    /**
     * Schedules the operation that refreshes the contacts list for the specified contact
     *
     * @param contactId The contact ID for which to schedule the operation
     */
    public void scheduleContactInfoUpdate(long contactId) {

        // Repeated ids collapse in the set, so several updates to one contact within a window
        // cause a single refresh.
        mContactsUpdated.add(contactId);
        startTimer();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, "ContactsListOperationBuffer",
                "scheduleContactsListOperation: Operation scheduled. Contact ID=" + contactId);
    }

    /**
     * Schedules the operation that refreshes the contacts list for the specified uries
     *
     * @param uries The uries for which to schedule the operation
     */
    public void scheduleContactCapsUpdate(Set<URI> uries) {

        mPeersUpdated.addAll(uries);
        startTimer();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, "ContactsListOperationBuffer",
                "scheduleContactsListOperations: Operation scheduled. " + uries.size() + " numbers");
    }

    private void startTimer() {

        // Only the first schedule call in a window starts a timer. Later calls join the pending
        // batch, which is flushed 500 ms after that first call.
        if (!mTimerRunning) {
            Timer timer = new Timer();
            timer.schedule(new ContactsListOperationManagerTask(), 500);
            mUIUpdateStartTime = System.currentTimeMillis();
            mTimerRunning = true;
        }
    }

    private void resetOperations() {

        mContactsUpdated.clear();
        mPeersUpdated.clear();
    }

    private class ContactsListOperationManagerTask extends TimerTask {

        @Override
        public void run() {

            // Clearing the flag first lets a schedule call made from now on open a new window.
            mTimerRunning = false;
            /* Take the scheduled operations, leaving any added later for the next window */
            Set<Long> contactsUpdated = new HashSet<Long>(mContactsUpdated);
            mContactsUpdated.removeAll(contactsUpdated);
            Set<URI> peersUpdated = new HashSet<URI>(mPeersUpdated);
            mPeersUpdated.removeAll(peersUpdated);
            // Both sets may be empty here if unsubscribe cleared them; nothing is applied then.
            if (!contactsUpdated.isEmpty() || !peersUpdated.isEmpty()) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContactsListOperationBuffer",
                        "ContactUIOperationManager: Applying contact operations");
                synchronized (mContactsListLock) {
                    if (mContactsList != null) {

						/* Refresh the contacts list, considering the scheduled operations */
                        if (!contactsUpdated.isEmpty()) {
                            mContactsList.applyInfoChanges(contactsUpdated);
                        }
                        if (!peersUpdated.isEmpty()) {
                            mContactsList.applyCapabilityChanges(peersUpdated);
                        }
                    }
                }
            }
			
            // The taken operations are dropped if no list was subscribed.
        }
    }
}
