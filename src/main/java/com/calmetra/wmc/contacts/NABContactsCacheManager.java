/*
 * Keeps the NAB contact cache: it loads the full NABAPI contact list into a map by id and an index
 * from phone number to contact ids. Loads start when the session registers, through
 * initialLoadContacts, which then refreshes capability polling and starts a NAB sync, or through
 * reloadContacts. A request arriving while a load runs only sets a flag, and onContactsLoaded
 * starts the pending load after swapping in the new maps. Each loaded contact is also reported to
 * ICacheUpdateListeners.
 */
package com.calmetra.wmc.contacts;

import android.annotation.SuppressLint;

import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.NABDefinitions;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class NABContactsCacheManager extends BaseContactsCacheManager
        implements SessionAPI.EventRegistrationCallback {

    /**
     * Copy-on-write, so subscribers can be added while a load is iterating over them.
     */
    private List<ICacheUpdateListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Set when an initial load is requested mid-load; it takes precedence over a pending plain
     * reload.
     */
    private boolean mCacheSyncNeeded = false;

    public NABContactsCacheManager() {
        super();
        // The base state is initialised before subscribing, since a registration event may start a
        // load right away.
        init();
        SessionAPI.subscribeRegistrationEvent(this);
    }

    @Override
    public void initialLoadContacts() {
        ReportManagerAPI.info("NABContactsCacheManager", "initialLoadContacts: Loading contact data to cache...");
        if (mCacheIsReloading) {
            mCacheSyncNeeded = true;
        } else {
            mCacheIsReloading = true;
            NABAPI.retrieveContactList(new NABAPI.GetContactsCallback() {
                @Override
                public void onGetContacts(NABDefinitions.NABError rc, List<NABContact> contacts) {
                    // The cache is filled before polling is refreshed and the sync is started, so
                    // both see the loaded contacts.
                    onContactsLoaded(rc, contacts);
                    CapabilitiesManager.getInstance().refreshPollingList();
                    NABAPI.syncContactList(true);
                }
            });
        }
    }

    @Override
    public void reloadContacts() {
        ReportManagerAPI.info("NABContactsCacheManager", "reloadContacts: Loading contact data to cache...");

        if (mCacheIsReloading) {
            mCacheReloadNeeded = true;
        } else {
            mCacheIsReloading = true;
            NABAPI.retrieveContactList(new NABAPI.GetContactsCallback() {
                @Override
                public void onGetContacts(NABDefinitions.NABError rc, List<NABContact> contacts) {
                    onContactsLoaded(rc, contacts);
                }
            });
        }
    }

    @SuppressLint("UseSparseArrays")
    private void onContactsLoaded(NABDefinitions.NABError rc, final List<NABContact> contacts) {

        // An error is only logged; the list received is still processed and replaces the cache.
        if (rc != NABDefinitions.NABError.ERROR_NONE) {
            ReportManagerAPI.warn("NABContactsCacheManager", "onContactsLoaded: Error received: " + rc);
        }

        // New maps are built aside and swapped in at the end, so readers see either the old cache
        // or the complete new one.
        Map<Long, Contact> newContactsById = new HashMap<>();
        Map<PhoneNumber, List<Long>> newContactsByNumber = new HashMap<>();

        for (NABContact contact : contacts) {
            newContactsById.put((long) contact.getId(), new Contact(contact));

            List<NABContactAddr> numbers = contact.getNumbers();
            for (NABContactAddr number : numbers) {
                // Invalid numbers are left out of the index, but their contact is still cached by
                // id. A number shared by two contacts maps to both ids.
                if (PhoneNumberUtils.isValidNumber(number.getValue())) {
                    PhoneNumber phoneNumber = new PhoneNumber(number);
                    if (!newContactsByNumber.containsKey(phoneNumber)) {
                        newContactsByNumber.put(phoneNumber, new CopyOnWriteArrayList<Long>());
                    }
                    newContactsByNumber.get(phoneNumber).add((long) contact.getId());
                }
            }

            // Listeners hear about each contact while the maps are being built, before the swap.
            for (ICacheUpdateListener listener : mListeners) {
                listener.onItemAdded((long) contact.getId(), contact);
            }
        }

        mContactsById = newContactsById;
        mContactsByNumber = newContactsByNumber;

        ReportManagerAPI.info("NABContactsCacheManager", "onContactsLoaded: contacts loaded! " + mContactsById.size() + " contacts loaded into cache");

        mCacheIsReloading = false;
        mCacheInitialized = true;

        // An invalidated load keeps its data but skips notification and queues another reload.
        if (mReloadInvalidated) {
            ReportManagerAPI.debug("NABContactsCacheManager", "doLoadContacts: This reload was invalidated. Listeners won't be notified.");
            mReloadInvalidated = false;
            mCacheReloadNeeded = true;
        } else {
            notifyListeners();
        }

        // A pending initial load clears a pending reload, since it reloads the list itself.
        if (mCacheSyncNeeded) {
            mCacheSyncNeeded = false;
            mCacheReloadNeeded = false;
            initialLoadContacts();
        } else if (mCacheReloadNeeded) {
            mCacheReloadNeeded = false;
            reloadContacts();
        }
    }

    public void subscribeCacheChanges(ICacheUpdateListener object) {
        // The same listener is never added twice.
        if (!mListeners.contains(object)) {
            mListeners.add(object);
        }
    }

    @Override
    public void onEventRegistration(Session.SessionState sessionState,
                                    Session.SessionRegistrationError error, int i) {
        // Load contacts when a session is started
        if (sessionState == Session.SessionState.REG_STATE_REGISTERED) {
            // perform initial load of contacts
            initialLoadContacts();
        }
    }

    public interface ICacheUpdateListener {

        void onItemAdded(long key, NABContact item);
    }

}
