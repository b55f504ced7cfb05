package com.calmetra.wmc.contacts;

import android.text.TextUtils;

import com.dortatra.wcl.Configuration;
import com.calmetra.wmc.calls.smartdialer.SearchHelper;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base contact cache manager, that defines the common behavior of the different cache managers
 */
public abstract class BaseContactsCacheManager implements ConfigurationCache.IConfigurationSubscriber {

    /**
     * These flags are written by the loader thread and read by caller threads.
     */
    protected boolean mCacheInitialized = false;
    protected boolean mCacheIsReloading = false;
    protected boolean mCacheReloadNeeded = false;
    protected boolean mReloadInvalidated = false;
    private boolean mConfigReceived = false;

    /**
     * Both maps are replaced wholesale on each full reload. References taken earlier keep pointing
     * at the old maps.
     */
    protected Map<Long, Contact> mContactsById = new ConcurrentHashMap<>();
    /**
     * Map of phone numbers to contact's id.
     */
    protected Map<PhoneNumber, List<Long>> mContactsByNumber = new ConcurrentHashMap<>();

    private List<IContactCacheLoadedCallback> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Initializes the cache
     */
    protected void init() {
        // When a configuration is already present, the initial load starts now; the subscription
        // then turns later updates into reloads.
        if (ConfigurationCache.INSTANCE.hasConfig()) {
            handleConfigReceived();
        }
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
    }

    /**
     * Initial request for contacts load
     */
    protected abstract void initialLoadContacts();

    protected abstract void reloadContacts();

    /**
     * Gets contacts in cache
     *
     * @param searchString String used to filter retrieved contacts. If empty, all contacts will be
     *                     returned
     * @return set of contacts
     */
    public Set<Contact> getCachedContacts(String searchString) {
        Set<Contact> contacts;
        // TextUtils.isEmpty also covers null, so null returns every contact.
        if (!TextUtils.isEmpty(searchString)) {
            contacts = new HashSet<>();
            for (Contact contact : mContactsById.values()) {
                if (SearchHelper.search(contact, searchString, false).matches()) {
                    contacts.add(contact);
                }
            }
        } else {
            // A new set, so changes the caller makes do not touch the cache.
            contacts = new HashSet<>(mContactsById.values());
        }
        return contacts;
    }

    /**
     * Replaces a contact in cache
     *
     * @param oldContactID id of the old contact
     * @param newContact   new contact
     */
    public void replaceContact(long oldContactID, Contact newContact) {
        // A null contact, or one with zero numbers, means deletion. If the old contact is unknown,
        // every number list is scanned to remove the id.
        Contact oldContact = mContactsById.get(oldContactID);
        // If the replacer contact is empty or have no numbers it will be deleted from cache
        if (newContact == null || newContact.getNumbersCount() == 0) {
            mContactsById.remove(oldContactID);
            if (oldContact != null) {
                List<PhoneNumber> oldNumbers = oldContact.getNumbers();
                for (PhoneNumber number : oldNumbers) {
                    List<Long> contactsByNumber = mContactsByNumber.get(number);
                    if (contactsByNumber != null) {
                        contactsByNumber.remove(Long.valueOf(oldContactID));
                    }
                }
            } else {
                Collection<List<Long>> contacts = mContactsByNumber.values();
                for (List<Long> list : contacts) {
                    list.remove(Long.valueOf(oldContactID));
                }
            }
            return;
        }
        // When the id changes, numbers kept by both contacts get the id swapped in place instead
        // of removed and re-added.
        boolean newID = oldContactID != newContact.getId();
        List<PhoneNumber> newNumbers = new ArrayList<>(newContact.getNumbers());
        boolean remove;
        if (oldContact != null) {
            List<PhoneNumber> oldNumbers = oldContact.getNumbers();
            for (PhoneNumber number : oldNumbers) {
                // After this loop, newNumbers holds only numbers the old contact lacked; those are
                // added below. Numbers only the old contact had lose the old id.
                remove = newNumbers.remove(number);
                if (remove) {
                    if (newID) {
                        List<Long> contactsByNumber = mContactsByNumber.get(number);
                        if (contactsByNumber != null) {
                            boolean contained = false;
                            for (int i = 0; i < contactsByNumber.size(); i++) {
                                // The Long element is unboxed here, so this compares values, not
                                // references.
                                if (contactsByNumber.get(i) == oldContactID) {
                                    contactsByNumber.set(i, newContact.getId());
                                    contained = true;
                                    break;
                                }
                            }
                            if (!contained) {
                                contactsByNumber.add(newContact.getId());
                            }
                        } else {
                            contactsByNumber = new ArrayList<>();
                            contactsByNumber.add(newContact.getId());
                            mContactsByNumber.put(number, contactsByNumber);
                        }
                    }
                } else {
                    List<Long> list = mContactsByNumber.get(number);
                    if (list != null) {
                        list.remove(Long.valueOf(oldContactID));
                    }
                }
            }
        } else {
            // With no old contact to say which numbers held the id, it is removed from every list.
            Collection<List<Long>> contacts = mContactsByNumber.values();
            for (List<Long> list : contacts) {
                list.remove(Long.valueOf(oldContactID));
            }
        }

        for (PhoneNumber number : newNumbers) {
            List<Long> contactsByNumber = mContactsByNumber.get(number);
            if (contactsByNumber != null) {
                contactsByNumber.add(newContact.getId());
            } else {
                contactsByNumber = new ArrayList<>();
                contactsByNumber.add(newContact.getId());
                mContactsByNumber.put(number, contactsByNumber);
            }
        }
        // Removal only when the id changed; for the same id, the put below just overwrites.
        if (newID) {
            mContactsById.remove(oldContactID);
        }
        mContactsById.put(newContact.getId(), newContact);
    }

    /**
     * Gets contact with given id
     *
     * @param id id of the contact to be retrieved
     * @return contact with given id, null if not found
     */
    public Contact getContactById(long id) {
        return mContactsById.containsKey(id) ? mContactsById.get(id) : null;
    }

    /**
     * Gets contacts with given number
     *
     * @param phoneNumber phone number of the contacts to be retrieved
     * @return contacts with given number, empty if none found
     */
    public Set<Contact> getContactsByNumber(String phoneNumber) {
        // Linear scan of every cached number, matching on the exact international value. Ids with
        // no cached contact are skipped.
        Set<Contact> contacts = new HashSet<>();
        Set<Map.Entry<PhoneNumber, List<Long>>> entries = mContactsByNumber.entrySet();
        for (Map.Entry<PhoneNumber, List<Long>> entry : entries) {
            PhoneNumber thisPhoneNumber = entry.getKey();
            if (thisPhoneNumber.getInternationalValue().equals(phoneNumber)) {
                List<Long> contactIds = entry.getValue();
                for (long contactId : contactIds) {
                    Contact contact = getContactById(contactId);
                    if (contact != null) {
                        contacts.add(contact);
                    }
                }
            }
        }
        return contacts;
    }

    /**
     * @return set containing all contact's phone numbers
     */
    public Set<PhoneNumber> getAllPhoneNumbers() {
        // Returns a live view, not a copy. After a reload replaces the map, this view still shows
        // the old one.
        return mContactsByNumber.keySet();
    }

    /**
     * @return true if the cache was not loaded or is reloading, false otherwise
     */
    public boolean isReloading() {
        // Stays true until the first load completes or finds the permission missing.
        return !mCacheInitialized || mCacheIsReloading;
    }

    /**
     * Invalidates the current cache reload.
     */
    public void invalidateReload() {
        // Consumed by the next load that completes: that load notifies no one and triggers another
        // load.
        this.mReloadInvalidated = true;
    }

    /**
     * Subscribes to cache loaded/reloaded notifications
     *
     * @param cb Callback to be notified after the cache is loaded
     */
    public void subscribeCacheLoaded(IContactCacheLoadedCallback cb) {
        // A callback already subscribed is not added twice, but it is still notified again if the
        // cache is ready.
        if (cb != null) {
            if (!mListeners.contains(cb)) {
                mListeners.add(cb);
            }
            if (!isReloading()) {
                notifyListener(cb);
            }
        }
    }

    /**
     * Unsubscribes from cache loaded/reloaded notifications
     *
     * @param cb Callback to be removed from the notified list.
     */
    public void unsubscribeCacheLoaded(IContactCacheLoadedCallback cb) {
        if (cb != null) {
            if (mListeners.contains(cb)) {
                mListeners.remove(cb);
            }
        }
    }

    protected void notifyListeners() {
        for (IContactCacheLoadedCallback cb : mListeners) {
            notifyListener(cb);
        }
    }

    private void notifyListener(final IContactCacheLoadedCallback cb) {
        // Each callback runs on its own new thread, so onCacheLoaded never runs on the caller's
        // thread and the order across listeners is not fixed.
        Thread listenerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onCacheLoaded();
                }
            }
        });
        listenerThread.start();
    }

    @Override
    public void onConfigurationUpdated(Configuration config, boolean isLocal) {
        handleConfigReceived();
    }

    /**
     * The first configuration triggers the initial load; every later one triggers a reload.
     */
    private void handleConfigReceived() {
        if (mConfigReceived) {
            reloadContacts();
        } else {
            initialLoadContacts();
            mConfigReceived = true;
        }
    }

}
