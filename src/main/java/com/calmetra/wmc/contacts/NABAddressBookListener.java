/*
 * Turns the NAB engine's contact added, updated, removed and picture-changed events into
 * notifications for subscribed modules. Added, updated and removed events each record what changed
 * and ask a background handler for a check; at most one check is pending at a time, and it runs
 * two seconds after it was scheduled. The check reloads the contact cache and, once the cache
 * reports loaded, notifies general listeners, then per-contact listeners for the recorded deleted
 * and updated ids, then refreshes the capabilities polling list. Picture events go through the
 * photo manager and reach only that contact's listeners. Unsubscribed general modules are
 * remembered by class name, so that when they subscribe again they learn whether any event arrived
 * in the meantime.
 */
package com.calmetra.wmc.contacts;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.photos.NABContactPhotoManager;
import com.calmetra.wmc.utils.ObjectPrinter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NABAddressBookListener implements NABAPI.EventContactAddedCallback, NABAPI.EventContactPictureChangedCallback,
        NABAPI.EventContactRemovedCallback, NABAPI.EventContactUpdatedCallback {

    /**
     * Copy-on-write list, so the handler-thread loop in notifyAddressBookUpdate iterates over a
     * snapshot while subscribe and unsubscribe change the list.
     */
    private List<IGeneralContactUpdateCallback> mGeneralListeners = new CopyOnWriteArrayList<>();

    /**
     * Contact id to the callbacks for that contact; lists left empty by unsubscribe are pruned in
     * cleanContactListeners.
     */
    private Map<Integer, List<ISpecificContactUpdateCallback>> mSpecificListeners = new ConcurrentHashMap<>();

    /**
     * Class name of an unsubscribed general callback, mapped to whether any NAB event arrived
     * since. Unsubscribe stores false, enablePausedListeners flips it to true, and the next
     * subscribe by any instance of that class reads the value and removes the entry.
     */
    private Map<String, Boolean> mPausedListeners = new ConcurrentHashMap<>();

    /**
     * Ids from remove events, kept until the next check drains them; concurrent sets let event
     * callbacks add ids while the handler thread drains them.
     */
    private Set<Integer> mContactsDeleted = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Ids from update events. Added contacts are not recorded in either set, so an addition
     * reaches general listeners but no per-contact onContactChanged.
     */
    private Set<Integer> mContactsUpdated = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ChangesCheckerHandler mHandler;

    private NABContactsCacheManager mContactCacheManager;

    private NABContactPhotoManager mContactPhotoManager;

    /**
     * Constructor
     *
     * @param contactCache Cached contacts manager
     * @param photoManager Contact photos manager
     */
    public NABAddressBookListener(NABContactsCacheManager contactCache, NABContactPhotoManager photoManager) {
        mContactCacheManager = contactCache;
        mContactPhotoManager = photoManager;

        // Delayed checks and handleAddressBookUpdate run on this background-priority looper, not
        // on the caller's thread.
        HandlerThread checkerThread = new HandlerThread("NABAddressBookListener", Process.THREAD_PRIORITY_BACKGROUND);
        checkerThread.start();
        mHandler = new ChangesCheckerHandler(checkerThread.getLooper(), this);
        // The cache follows the engine's book from the start: the initial load's sync may answer
        // before any screen listens.
        startAddressBookMonitoring();
    }

    /**
     * Returns true only if this callback's class was unsubscribed earlier and at least one NAB
     * event arrived since. For example, unsubscribe, then one update event, then subscribe returns
     * true; subscribing the same instance twice returns false on the second call and leaves the
     * paused entry alone.
     */
    public boolean subscribeContactChanges(IGeneralContactUpdateCallback callback) {
        String className = callback.getClass().getName();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, NABAddressBookListener.class.getSimpleName(), "Subscribing module for general contact changes: " + className);
        if (mGeneralListeners.contains(callback)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, NABAddressBookListener.class.getSimpleName(), "Module already subscribed. Modules listening for general contact changes: " + mGeneralListeners);
            return false;
        }

        mGeneralListeners.add(callback);
        checkMonitoring();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, NABAddressBookListener.class.getSimpleName(), "Module subscribed. Modules listening for general contact changes: " + mGeneralListeners);
        boolean isPaused = false;
        if (mPausedListeners.containsKey(className)) {
            isPaused = mPausedListeners.get(className);

            //remove the className since the subscribe has been done and the flush is no longer needed.
            mPausedListeners.remove(className);
        }

        return isPaused;
    }

    /**
     * Removes the callback from the general list and from every per-contact list. A paused entry
     * is recorded only when the callback was a general listener.
     */
    public void unsubscribeContactChanges(IBaseContactUpdateCallback callback) {
        String className = callback.getClass().getName();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, NABAddressBookListener.class.getSimpleName(), "Unsubscribing module for general contact changes: " + className);
        if (mGeneralListeners.contains(callback)) {
            mPausedListeners.put(className, false);

            // The loop repeats until no occurrence of the callback is left in the general list.
            do {
                mGeneralListeners.remove(callback);
            } while (mGeneralListeners.contains(callback));
        }

        // Changing the value lists while iterating a ConcurrentHashMap entry set does not throw.
        for (Map.Entry<Integer, List<ISpecificContactUpdateCallback>> listener : mSpecificListeners.entrySet()) {
            if (listener.getValue() != null && listener.getValue().contains(callback)) {
                listener.getValue().remove(callback);
            }
        }

        cleanContactListeners();
        checkMonitoring();
    }

    /**
     * A new list is created the first time an id gets a listener; adding the same callback twice
     * for one id places it in the list twice.
     */
    public void subscribeContactChanges(ISpecificContactUpdateCallback callback, int contactId) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, NABAddressBookListener.class.getSimpleName(), "Subscribing module for specific contact changes: "
                + callback.getClass().getName() + "; Contact=" + contactId);

        if (!mSpecificListeners.containsKey(contactId)) {
            mSpecificListeners.put(contactId, new ArrayList<>());
        }

        mSpecificListeners.get(contactId).add(callback);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, NABAddressBookListener.class.getSimpleName(), "Module subscribed. Modules listening for specific contact changes: "
                + mSpecificListeners);
        checkMonitoring();
    }

    /**
     * Drops ids whose lists are empty, so the containsKey checks in the notify methods hold only
     * for contacts that still have listeners. Iterator.remove on a ConcurrentHashMap key set
     * removes the whole mapping.
     */
    private void cleanContactListeners() {
        Iterator<Integer> it = mSpecificListeners.keySet().iterator();
        while (it.hasNext()) {
            int contactId = it.next();
            if (mSpecificListeners.get(contactId) != null && mSpecificListeners.get(contactId).isEmpty()) {
                it.remove();
            }
        }
    }

    private void checkMonitoring() {
        // Called after every subscribe and unsubscribe. NAB events are already subscribed from the
        // constructor; subscribing again while a general or specific listener exists changes nothing.
        if (!mSpecificListeners.isEmpty() || !mGeneralListeners.isEmpty()) {
            startAddressBookMonitoring();
        }
    }

    /**
     * Registers this object with the NAB engine for all four event kinds.
     */
    private void startAddressBookMonitoring() {
        NABAPI.subscribeEventContactAdded(this);
        NABAPI.subscribeEventContactUpdated(this);
        NABAPI.subscribeEventContactRemoved(this);
        NABAPI.subscribeEventContactPictureChanged(this);
    }

    /*
     * @see com.dortatra.wcl.NABAPI.EventContactRemovedCallback#onEventContactRemoved(int)
     */
    @Override
    public void onEventContactRemoved(int id) {
        ReportManagerAPI.info(NABAddressBookListener.class.getSimpleName(), "onEventContactRemoved. id=" + id);
        // The id is recorded before scheduling, so the pending check's drain includes it.
        mContactsDeleted.add(id);
        mHandler.scheduleAddressBookCheck();
        enablePausedListeners();
    }

    /*
     * @see com.dortatra.wcl.NABAPI.EventContactUpdatedCallback#onEventContactUpdated (com.dortatra.wcl.NABContact)
     */
    @Override
    public void onEventContactUpdated(NABContact contact) {
        ReportManagerAPI.info(NABAddressBookListener.class.getSimpleName(), "onEventContactUpdated. contact=" + ObjectPrinter.toString(contact));
        mContactsUpdated.add(contact.getId());
        mHandler.scheduleAddressBookCheck();
        enablePausedListeners();
    }

    /*
     * @see com.dortatra.wcl.NABAPI.EventContactAddedCallback#onEventContactAdded (com.dortatra.wcl.NABContact)
     */
    @Override
    public void onEventContactAdded(NABContact contact) {
        ReportManagerAPI.info(NABAddressBookListener.class.getSimpleName(), "onEventContactAdded. contact=" + ObjectPrinter.toString(contact));
        // The new contact's picture is loaded now; the scheduled check then lets general listeners
        // see the addition.
        handleContactPicture(contact.getId(), contact.getPicturePath());
        mHandler.scheduleAddressBookCheck();
        enablePausedListeners();
    }

    /*
     * @see com.dortatra.wcl.NABAPI.EventContactPictureChangedCallback
     * #onEventContactPictureChanged(int id, com.dortatra.wcl.sdk.filestore.FileStorePath picturePath)
     */
    @Override
    public void onEventContactPictureChanged(int id, FileStorePath picturePath) {
        ReportManagerAPI.info(NABAddressBookListener.class.getSimpleName(), "onEventContactPictureChanged."
                + " id=" + id + "; picturePath=" + picturePath);
        // A picture change schedules no cache reload; only the photo manager is involved.
        handleContactPicture(id, picturePath);
        enablePausedListeners();
    }

    /**
     * Handles the contact picture
     *
     * @param id          The contact id
     * @param picturePath Path to the contact picture
     */
    private void handleContactPicture(final int id, FileStorePath picturePath) {
        // The callback captures the id, so specific listeners are notified only when the photo
        // manager reports the photo loaded, on whatever thread it calls back on.
        mContactPhotoManager.scheduleAdd(id,
                false,
                picturePath,
                new IContactPhotoLoadedCallback() {
                    @Override
                    public void onPhotoLoaded(long photo) {
                        notifyContactPhotoUpdated(id);
                    }
                });
    }

    /**
     * Marks every paused class as having missed at least one event. Only existing keys are
     * updated, so no entry is created for a class that never unsubscribed.
     */
    private void enablePausedListeners() {
        for (String listener : mPausedListeners.keySet()) {
            mPausedListeners.put(listener, true);
        }
    }

    /**
     * Handles an address book update
     */
    private void handleAddressBookUpdate() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, NABAddressBookListener.class.getSimpleName(), "checkNumberUpdates: Reloading contacts cache");
        // Subscribing a cache-loaded callback is what defers the notifications until the reload
        // finishes.
        mContactCacheManager.reloadContacts();
        mContactCacheManager.subscribeCacheLoaded(new IContactCacheLoadedCallback() {

            @Override
            public void onCacheLoaded() {
                // The callback removes itself on its first call, so each check delivers one round
                // of notifications.
                mContactCacheManager.unsubscribeCacheLoaded(this);
                notifyAddressBookUpdate();
                notifySpecificListeners();

                // Request contacts to be polled on the backend
                CapabilitiesManager.getInstance().refreshPollingList();
            }
        });
    }

    /**
     * The address book was updated.
     */
    private void notifyAddressBookUpdate() {
        // General listeners are told before any per-contact listener, as called from
        // onCacheLoaded.
        for (IGeneralContactUpdateCallback callback : mGeneralListeners) {
            callback.onContactsChanged();
        }
    }

    private void notifySpecificListeners() {
        // Each id is removed before its listeners run. Deletes are drained before updates, so an
        // id in both sets gets onContactDeleted first, then onContactChanged. Because
        // ConcurrentHashMap iterators are weakly consistent, an id added during the drain is
        // delivered either now or at the next check.
        Iterator<Integer> iterator = mContactsDeleted.iterator();
        while (iterator.hasNext()) {
            int contactId = iterator.next();
            iterator.remove();
            notifyContactDeleted(contactId);
        }

        iterator = mContactsUpdated.iterator();
        while (iterator.hasNext()) {
            int contactId = iterator.next();
            iterator.remove();
            notifyContactUpdated(contactId);
        }
    }

    /**
     * Notify specific listeners that a contact was removed.
     *
     * @param contactId The contactId of the contact that was removed.
     */
    private void notifyContactDeleted(int contactId) {
        // Nothing happens when no module listens for this id.
        if (mSpecificListeners.containsKey(contactId)) {
            List<ISpecificContactUpdateCallback> callbacks = mSpecificListeners.get(contactId);
            for (ISpecificContactUpdateCallback callback : callbacks) {
                callback.onContactDeleted(contactId);
            }
        }
    }

    /**
     * Notify specific listeners that a contact was changed.
     *
     * @param contactId The contactId of the contact that was changed.
     */
    private void notifyContactUpdated(int contactId) {
        if (mSpecificListeners.containsKey(contactId)) {
            List<ISpecificContactUpdateCallback> callbacks = mSpecificListeners.get(contactId);
            for (ISpecificContactUpdateCallback callback : callbacks) {
                callback.onContactChanged(contactId);
            }
        }
    }

    /**
     * Notify specific listeners that a contact photo was updated.
     *
     * @param contactId The contactId of the contact that was changed.
     */
    private void notifyContactPhotoUpdated(int contactId) {
        // Called from the photo manager's onPhotoLoaded callback set up in handleContactPicture.
        ReportManagerAPI.debug(NABAddressBookListener.class.getSimpleName(), "notifyContactPhotoUpdated. contactId=" + contactId);
        if (mSpecificListeners.containsKey(contactId)) {
            List<ISpecificContactUpdateCallback> callbacks = mSpecificListeners.get(contactId);
            for (ISpecificContactUpdateCallback callback : callbacks) {
                callback.onContactPhotoChanged(contactId);
            }
        }
    }

    /**
     * Handler responsible for checking contact changes from contact manager.
     */
    private static class ChangesCheckerHandler extends Handler {

        /**
         * Message to check address book delta
         */
        public final static int ACTION_ADDRESS_BOOK_CHECK = 1;

        /**
         * The time when address book checks starts after a # change
         */
        static final int ADDRESS_BOOK_CHECK_DELAY = 2 * 1000;
        /**
         * Log tag for the scheduling message in scheduleAddressBookCheck.
         */
        private final String TAG = "ChangesCheckerHandler";

        /**
         * Weak reference, so a queued message held by this handler does not keep the listener
         * reachable.
         */
        private WeakReference<NABAddressBookListener> mParent;

        public ChangesCheckerHandler(Looper looper, NABAddressBookListener parent) {
            super(looper);
            mParent = new WeakReference<>(parent);
        }

        /**
         * Coalesces bursts of events into one check. Events at 0 s, 0.5 s and 1.9 s share the
         * check due at about 2 s. The message leaves the queue when it is dispatched, so an event
         * at 2.1 s schedules a new check due at about 4.1 s.
         */
        public void scheduleAddressBookCheck() {
            if (hasMessages(ACTION_ADDRESS_BOOK_CHECK)) {
                return;
            }

            sendEmptyMessageDelayed(ACTION_ADDRESS_BOOK_CHECK, ADDRESS_BOOK_CHECK_DELAY);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "New address book checking scheduled in " + ADDRESS_BOOK_CHECK_DELAY + " ms");
        }

        @Override
        public void handleMessage(Message msg) {
            // ACTION_ADDRESS_BOOK_CHECK is the only message type sent to this handler; others fall
            // through unhandled.
            switch (msg.what) {
                case ACTION_ADDRESS_BOOK_CHECK:
                    mParent.get().handleAddressBookUpdate();
                    break;
            }
        }
    }
}
