/*
 * Tracks Android address book changes for two kinds of subscribers: general callbacks told of any
 * change, and specific callbacks tied to one ContactReference. Subscribing lazily creates and
 * registers the observer through checkMonitoring. The observer calls onUpdate; a raw update only
 * marks paused entries, while a full update syncs contacts, checks photo versions, reloads the
 * cache and, once the cache reports loaded, notifies general listeners and compares each observed
 * contact's hashCode with its stored baseline. Photo checks need an idle photo executor and a
 * non-null version map, otherwise they set a pending flag that is retried when the initial load
 * finishes or the executor reports a status change.
 */
package com.calmetra.wmc.contacts;

import android.Manifest;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactReference;
import com.calmetra.wmc.contacts.photos.AndroidContactPhotoManager;
import com.calmetra.wmc.contacts.photos.ContactPhotoExecutor;
import com.calmetra.wmc.utils.PermissionUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the root class regarding the Android address book management
 */
public class AndroidAddressBookListener implements AndroidAddressBookObserver.IAddressbookObserverListener {

    /**
     * Created lazily by checkMonitoring once at least one listener of either kind is subscribed.
     */
    private AndroidAddressBookObserver mAddressbookObserver;

    /**
     * Copy-on-write so notifyAddressBookUpdate can iterate while callbacks subscribe or
     * unsubscribe on other threads.
     */
    private List<IGeneralContactUpdateCallback> mGeneralListeners = new CopyOnWriteArrayList<>();
    /**
     * Each value is a CopyOnWriteArrayList created on the first subscription for that contact;
     * cleanContactListeners removes keys whose list has become empty.
     */
    private Map<ContactReference, List<ISpecificContactUpdateCallback>> mSpecificListeners = new ConcurrentHashMap<>();
    /**
     * Keyed by System.identityHashCode of general callbacks that unsubscribed; the value becomes
     * true if a raw update arrives while they are away and is consumed on resubscribe. Every
     * access synchronizes on this object.
     */
    private SparseBooleanArray mPausedListeners = new SparseBooleanArray();

    /**
     * Observed contact reference mapped to the hashCode of the Contact as loaded at subscription;
     * notifySpecificListeners compares the freshly loaded contact against it.
     */
    private Map<ContactReference, Integer> mContactsObserved = new ConcurrentHashMap<>();
    /**
     * Contact id to photo data version from the last load; the whole map is replaced by the
     * initial background load and by each getContactsPhotosChanged call.
     */
    private Map<Long, Long> mContactPhotoIds = new HashMap<>();

    /**
     * Set when a photo check had to be deferred and cleared when one runs; the background load and
     * the executor status listener read it to decide whether to retry.
     */
    private boolean mIsPhotoExecutionPending = false;

    private AndroidContactsDataSource mContactsDataSource = new AndroidContactsDataSource();

    private AndroidContactPhotoManager mContactPhotoManager;
    private AndroidContactsCacheManager mContactCacheManager;

    /**
     * Initial photo data is loaded only if READ_CONTACTS is granted at construction; otherwise the
     * version map stays empty and this class never subscribes to photo executor status.
     */
    public AndroidAddressBookListener(AndroidContactPhotoManager contactPhotoManager, AndroidContactsCacheManager cacheManager) {
        mContactPhotoManager = contactPhotoManager;
        mContactCacheManager = cacheManager;

        if (PermissionUtils.hasSelfPermission(WmcApplication.getContext(), Manifest.permission.READ_CONTACTS)) {
            loadInitialData();
        }
    }

    private void loadInitialData() {
        // Runs off the main thread: loads photo versions, runs any photo check deferred while the
        // map was missing, then subscribes to executor status so later deferrals can be retried.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mContactPhotoIds = mContactsDataSource.loadContactPhotosDataVersion();

                // A check requested before this load finished was deferred; run it now against the
                // loaded versions.
                if (mIsPhotoExecutionPending) {
                    checkForPhotoChanges();
                }

                // Listen for status changes of the photo executor
                ContactPhotoExecutor.getInstance().subscribeStatusEvents(getPhotoExecutorListener());

                return null;
            }
        }.execute();
    }

    /**
     * Adds a general callback once and returns true only when the same instance had unsubscribed
     * and a raw update arrived in between. Example: unsubscribe stores id=false, onUpdate(true)
     * turns it into id=true, resubscribing returns true and deletes the entry.
     */
    public boolean subscribeContactChanges(IGeneralContactUpdateCallback cb) {
        String className = cb.getClass().getName();
        int id = System.identityHashCode(cb);
        boolean paused = false;

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                "Subscribing module for general contact changes: " + className + " | id: " + id);

        // A repeat subscription returns false and leaves any paused entry untouched.
        if (mGeneralListeners.contains(cb)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                    "Module already subscribed. Modules listening for general contact changes: " + mGeneralListeners);
        } else {
            mGeneralListeners.add(cb);
            // Starts the observer if this is the first listener.
            checkMonitoring();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                    "Module subscribed. Modules listening for general contact changes: " + mGeneralListeners);

            synchronized (mPausedListeners) {
                int index = mPausedListeners.indexOfKey(id);
                if (index >= 0) {
                    paused = mPausedListeners.valueAt(index);
                    mPausedListeners.delete(id);
                }
            }
        }

        return paused;
    }

    /**
     * Takes the base callback type so a single call removes cb from the general list and from
     * every contact's specific list.
     */
    public void unsubscribeContactChanges(IBaseContactUpdateCallback cb) {
        String className = cb.getClass().getName();
        int id = System.identityHashCode(cb);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                "Unsubscribing module for general contact changes: " + className + " | id: " + id);

        // Remove from general listeners
        if (mGeneralListeners.contains(cb)) {
            // Records the departure so a later resubscribe can learn whether raw updates happened
            // in the meantime.
            synchronized (mPausedListeners) {
                mPausedListeners.put(id, false);
            }
            // List.remove drops only the first occurrence, so loop until none remain.
            do {
                mGeneralListeners.remove(cb);
            } while (mGeneralListeners.contains(cb));
        }

        List<ISpecificContactUpdateCallback> specificListeners;
        for (Map.Entry<ContactReference, List<ISpecificContactUpdateCallback>> entry : mSpecificListeners.entrySet()) {
            specificListeners = entry.getValue();
            if (specificListeners != null && specificListeners.contains(cb)) {
                do {
                    specificListeners.remove(cb);
                } while (specificListeners.contains(cb));
            }
        }

        // Contacts left with no specific listeners lose their baseline too. checkMonitoring only
        // ever starts monitoring; with no listeners left it returns without stopping the observer.
        cleanContactListeners();
        checkMonitoring();
    }

    /**
     * Creates the per-contact list on first use; a callback already registered for the same
     * contact is ignored without restarting monitoring.
     */
    public void subscribeContactChanges(final ISpecificContactUpdateCallback cb, final ContactReference contactRef) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                "Subscribing module for specific contact changes: " + cb.getClass().getName() +
                        "; Contact=" + contactRef);

        if (!mSpecificListeners.containsKey(contactRef)) {
            mSpecificListeners.put(contactRef, new CopyOnWriteArrayList<ISpecificContactUpdateCallback>());
        } else if (mSpecificListeners.get(contactRef).contains(cb)) {
            // Module is already subscribed
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                    "Module already subscribed. Modules listening for general contact changes: " +
                            mGeneralListeners);
            return;
        }

        mSpecificListeners.get(contactRef).add(cb);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                "Module subscribed. Modules listening for specific contact changes: " + mSpecificListeners);

        checkMonitoring();

        // Check if we already have the contact
        if (!mContactsObserved.containsKey(contactRef)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                    "Subscribing for contact changes. Contact=" + contactRef);

            // The lookup runs on a new thread, so the baseline may appear after this method
            // returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Contact contact = mContactsDataSource.getContact(contactRef.getContactId(), contactRef.getLookupKey());
                    if (contact != null) {
                        mContactsObserved.put(contactRef, contact.hashCode());
                    }
                }
            }).start();
        }
    }

    /**
     * Removes contact references whose specific list is empty, plus their baseline hash, so later
     * updates no longer reload or compare them. Iterator.remove on the keySet removes the whole
     * mapping.
     */
    private void cleanContactListeners() {
        Iterator<ContactReference> iterator = mSpecificListeners.keySet().iterator();
        ContactReference contactRef;
        while (iterator.hasNext()) {
            contactRef = iterator.next();
            if (mSpecificListeners.get(contactRef) != null && mSpecificListeners.get(contactRef).isEmpty()) {
                // Remove monitored contact references which no longer have listeners
                iterator.remove();
                if (mContactsObserved.containsKey(contactRef)) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                            "Unsubscribing for contact changes. Contact=" + contactRef);
                    mContactsObserved.remove(contactRef);
                }
            }
        }
    }

    /**
     * Returns early when nobody listens; otherwise ensures the observer exists and is registered
     * with the content resolver.
     */
    private void checkMonitoring() {
        if (mSpecificListeners.isEmpty() && mGeneralListeners.isEmpty()) {
            return;
        }

        if (mAddressbookObserver == null) {
            mAddressbookObserver = new AndroidAddressBookObserver(this);
        }

        if (!mAddressbookObserver.isObserverRegistered()) {
            mAddressbookObserver.startAddressBookMonitoring();
        }
    }

    @Override
    public void onUpdate(boolean rawUpdate) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                "Address book update received. rawUpdate=" + rawUpdate);
        if (rawUpdate) {
            synchronized (mPausedListeners) {
                // put on an existing key keeps the array size and order, so indexing by i stays
                // valid.
                for (int i = 0; i < mPausedListeners.size(); i++) {
                    int key = mPausedListeners.keyAt(i);
                    mPausedListeners.put(key, true);
                }
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "AddressBookListener",
                    "Checking for changes on the Address book");

            // If the changes were applied, we need to check what changes occurred on the address book
            checkAddressBook();
        }
    }

    public void forceAddressBookCheck() {
        mAddressbookObserver.forceAddressBookCheck();
    }

    /**
     * Order matters: sync contacts, check photos, then reload the cache; listeners are told only
     * after the cache reports loaded, so they read fresh data.
     */
    private void checkAddressBook() {
        // Sync all contacts
        ContactManager.getInstance().syncContacts();

        // Check for photo changes
        checkForPhotoChanges();

        // Reload cache
        mContactCacheManager.reloadContacts();

        // We need to wait for the cache to load before proceeding
        mContactCacheManager.subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                // Unsubscribes first so this one-shot callback does not fire again on later
                // reloads.
                mContactCacheManager.unsubscribeCacheLoaded(this);

                // General listeners run before per-contact change detection.
                notifyAddressBookUpdate();

                // After sync process has finished, check for changes in contacts
                notifySpecificListeners();

                // Also update contacts' capabilities
                CapabilitiesManager.getInstance().refreshPollingList();
            }
        });

    }

    private void checkForPhotoChanges() {
        // Deferred while the executor is busy or the version map is null; the pending flag makes
        // the executor status listener retry.
        if (!ContactPhotoExecutor.getInstance().isIdle() || mContactPhotoIds == null) {
            mIsPhotoExecutionPending = true;

            return;
        }

        mIsPhotoExecutionPending = false;

        ReportManagerAPI.info("AddressBookListener", "Contacts photo executor is ready. Running...");

        // Also replaces the stored versions, so each photo change is reported once.
        Set<Long> photosChanged = getContactsPhotosChanged();

        // Check if there are photos changed on contacts
        if (!photosChanged.isEmpty()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                    "Photo changes occurred on " + photosChanged.size() + " contacts");

            // Check if there was contacts with changes on its photo
            for (final Long contactId : photosChanged) {
                // Remove old information from photo cache
                mContactPhotoManager.removePhotoFromCache(contactId);

                // Check if the changed contacts are on contacts observed
                boolean reloaded = false;
                // Only the first observed reference with a matching id is refreshed and notified,
                // because of the break below.
                for (final ContactReference contactRef : mContactsObserved.keySet()) {
                    if (contactId == contactRef.getContactId()) {
                        // Reload photo
                        reloaded = true;
                        // true plus a callback so that specific listeners of this contact hear
                        // about the new photo once it has loaded.
                        mContactPhotoManager.refreshPhoto(contactId, true, new IContactPhotoLoadedCallback() {
                            @Override
                            public void onPhotoLoaded(long contactId) {
                                notifyContactPhotoUpdated(contactRef);
                            }
                        });

                        break;
                    }
                }

                // If the contact wasn't observed, then check the cache first
                if (!reloaded) {
                    // Unobserved contacts are reloaded only if already cached, with no callback;
                    // otherwise dropping the cached entry is enough.
                    if (mContactPhotoManager.isCached(contactId)) {
                        // Reload photo
                        mContactPhotoManager.refreshPhoto(contactId, false, null);
                    }
                }

            }
        }
    }

    /**
     * Get contacts' ID which have different photos from the ones we have on local memory
     *
     * @return Set<Long> contants' ID with photos that have changed
     */
    private Set<Long> getContactsPhotosChanged() {
        // Example: old {1:5, 2:7}, new {1:6, 3:2} yields {1, 3} from the first loop (version
        // changed, new contact) and {2} from the second (deleted), so {1, 2, 3}.
        final Set<Long> contactsChanged = new HashSet<>();

        // Get contact photos with new version information
        final Map<Long, Long> tmpPhotoIds = mContactsDataSource.loadContactPhotosDataVersion();

        // Now we need to compare both lists of photoIds to get whether they are equal
        for (long contactId : tmpPhotoIds.keySet()) {
            Long oldVersion = mContactPhotoIds.get(contactId);
            Long newVersion = tmpPhotoIds.get(contactId);
            // containsKey separates a missing id from one stored with a null version; two null
            // versions count as unchanged.
            if (!mContactPhotoIds.containsKey(contactId)
                    || (oldVersion == null ? newVersion != null : !oldVersion.equals(newVersion))) {
                contactsChanged.add(contactId);
            }
        }

        // Check if any contact has been deleted
        for (long contactId : mContactPhotoIds.keySet()) {
            if (!tmpPhotoIds.containsKey(contactId)) {
                contactsChanged.add(contactId);
            }
        }

        // Update photo IDs versions
        mContactPhotoIds = tmpPhotoIds;

        return contactsChanged;
    }

    private void notifyContactPhotoUpdated(ContactReference contactRef) {
        // Contacts without specific listeners are skipped silently.
        if (mSpecificListeners.containsKey(contactRef)) {
            for (ISpecificContactUpdateCallback cb : mSpecificListeners.get(contactRef)) {
                cb.onContactPhotoChanged(contactRef.getContactId());
            }
        }
    }

    private void notifyAddressBookUpdate() {
        for (IGeneralContactUpdateCallback cb : mGeneralListeners) {
            cb.onContactsChanged();
        }
    }


    /**
     * Reloads each observed contact. A missing contact or one without numbers counts as deleted;
     * otherwise a hashCode different from the baseline counts as updated. The baseline is not
     * changed here.
     */
    private void notifySpecificListeners() {
        Iterator<ContactReference> iterator = mContactsObserved.keySet().iterator();
        while (iterator.hasNext()) {
            final ContactReference contactRef = iterator.next();
            Contact contact = mContactsDataSource.getContact(contactRef.getContactId(), contactRef.getLookupKey());
            if (contact == null || contact.getNumbers() == null || contact.getNumbersCount() == 0) {
                // Contact deleted
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                        "Contact deleted. Contact=" + contactRef);
                notifyContactDeleted(contactRef);
            } else if (mContactsObserved.containsKey(contactRef)) {
                // Contact information changed
                if (contact.hashCode() != mContactsObserved.get(contactRef)) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AddressBookListener",
                            "Contact updated. Contact=" + contactRef);
                    notifyContactUpdated(contactRef);
                }
            }
        }
    }

    private void notifyContactDeleted(ContactReference contactRef) {
        if (mSpecificListeners.containsKey(contactRef)) {
            for (ISpecificContactUpdateCallback cb : mSpecificListeners.get(contactRef)) {
                cb.onContactDeleted(contactRef.getContactId());
            }
        }
    }

    private void notifyContactUpdated(ContactReference contactRef) {
        if (mSpecificListeners.containsKey(contactRef)) {
            for (ISpecificContactUpdateCallback cb : mSpecificListeners.get(contactRef)) {
                cb.onContactChanged(contactRef.getContactId());
            }
        }
    }

    /**
     * The listener re-runs the photo check only when a previous attempt was deferred.
     */
    private BaseContactsExecutor.IExecutorStatusListener getPhotoExecutorListener() {
        return new BaseContactsExecutor.IExecutorStatusListener() {
            @Override
            public void onStatusUpdated() {
                if (mIsPhotoExecutionPending) {
                    checkForPhotoChanges();
                }
            }
        };
    }
}
