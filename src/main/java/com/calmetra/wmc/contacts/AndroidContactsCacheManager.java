/*
 * Keeps an in-memory cache of device contacts, loaded on a background thread whenever the base
 * class reacts to configuration: the first configuration triggers initialLoadContacts and later
 * updates trigger reloadContacts. Each load reads all contacts, attaches phone numbers while
 * building the number-to-ids index and dropping contacts with no number, then attaches emails,
 * publishes the new map and notifies listeners. The flags mCacheIsReloading, mCacheReloadNeeded
 * and mReloadInvalidated, shared with the base class, fold requests that arrive during a load into
 * one rerun. Theme changes reload the photo cache for every cached contact id.
 */
package com.calmetra.wmc.contacts;

import android.support.v4.util.LongSparseArray;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.photos.AndroidContactPhotoManager;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.themes.ThemesManagerImpl;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cache manager implementation based on Android contacts
 */
public class AndroidContactsCacheManager extends BaseContactsCacheManager implements ThemesManagerImpl.IAppThemeListener {

    /**
     * Supplies the contacts, phone numbers and emails read on each load; each query receives the
     * show-all-contacts preference.
     */
    private AndroidContactsDataSource mContactsDataSource = new AndroidContactsDataSource();
    private AndroidContactPhotoManager mPhotoManager;

    /**
     * init() may start the first load at once if a configuration is already cached, so the photo
     * manager is assigned before it runs.
     */
    public AndroidContactsCacheManager(AndroidContactPhotoManager photoManager) {
        mPhotoManager = photoManager;
        init();
        ThemesManager.getInstance().subscribeThemeChanges(this);
    }

    @Override
    public void initialLoadContacts() {
        loadContacts(false);
    }

    @Override
    public void reloadContacts() {
        loadContacts(false);
    }

    /**
     * A request that arrives while a load is running only sets mCacheReloadNeeded, so the running
     * load reruns at its end instead of a second thread starting.
     */
    private void loadContacts(final boolean loadPhotos) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsCacheManager", "loadContacts: Loading contact data to cache. mCacheIsReloading=" + mCacheIsReloading);
        if (mCacheIsReloading) {
            mCacheReloadNeeded = true;
        } else {
            Thread loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doLoadContacts(loadPhotos);
                }
            });
            loadThread.start();
        }
    }

    private void doLoadContacts(boolean loadPhotos) {
        if (mCacheIsReloading) {
            mCacheReloadNeeded = true;
        } else {
            // Without READ_CONTACTS the cache is marked initialized but nothing is read, so
            // isReloading turns false while the maps keep their previous contents, empty on the
            // first run, and no listener is notified.
            if (!PermissionUtils.hasSelfPermission(WmcApplication.getContext(), android.Manifest.permission.READ_CONTACTS)) {
                mCacheIsReloading = false;
                mCacheInitialized = true;
            } else {
                long init = System.currentTimeMillis();

                mCacheIsReloading = true;

                boolean showHiddenContact = Preferences.isShowAllContactsEnabled();
                // The new map stays local until numbers and emails are attached, so readers of
                // mContactsById see either the old map or the finished new one.
                Map<Long, Contact> mContacts = mContactsDataSource.getAllContacts(showHiddenContact);
                mContactsByNumber = loadPhoneNumbers(mContacts);
                loadEmails(mContacts);
                mContactsById = mContacts;
                mCacheIsReloading = false;
                mCacheInitialized = true;
                ReportManagerAPI.info("AndroidContactsCacheManager", "doLoadContacts: Cache loaded. " + mContactsById.size() + " contacts loaded in " + (System.currentTimeMillis() - init) + " ms");
                if (loadPhotos) {
                    mPhotoManager.reloadPhotosCache(mContactsById.keySet());
                }
                /**
                 * If the cache was invalidated no one will be notified otherwise the cache will be reloaded
                 */
                if (mReloadInvalidated) {
                    ReportManagerAPI.debug("AndroidContactsCacheManager", "doLoadContacts: This reload was invalidated. Listeners won't be notified.");
                    mReloadInvalidated = false;
                    mCacheReloadNeeded = true;
                } else {
                    notifyListeners();
                }
                // Covers both an invalidated load and requests that arrived during this one;
                // clearing the flag before the recursive call makes pending requests cost one more
                // load, run on this same thread.
                if (mCacheReloadNeeded) {
                    ReportManagerAPI.debug("AndroidContactsCacheManager", "doLoadContacts: A cache reload is needed");
                    mCacheReloadNeeded = false;
                    doLoadContacts(loadPhotos);
                }
            }

        }
    }

    /**
     * Removes from contactList, through its key set iterator, each contact with no phone numbers,
     * so these never enter the cache. For the rest, each number the contact does not already hold
     * is added to it and its id appended to that number's list; if contacts 5 and 9 share number
     * N, N maps to a list holding 5 and 9.
     */
    private Map<PhoneNumber, List<Long>> loadPhoneNumbers(Map<Long, Contact> contactList) {
        boolean showHiddenContact = Preferences.isShowAllContactsEnabled();
        LongSparseArray<List<PhoneNumber>> phones = mContactsDataSource.getAllPhoneNumbersById(showHiddenContact);
        Map<PhoneNumber, List<Long>> contactsByNumbers = new ConcurrentHashMap<>();
        Set<Long> contacts = contactList.keySet();
        for (Iterator<Long> iterator = contacts.iterator(); iterator.hasNext(); ) {
            Long contactId = iterator.next();
            List<PhoneNumber> contactPhones = phones.get(contactId);
            if (contactPhones == null || contactPhones.isEmpty()) {
                iterator.remove();
            } else {
                Contact contact = contactList.get(contactId);
                for (PhoneNumber number : contactPhones) {
                    if (!contact.hasNumber(number)) {
                        contact.addNumber(number);
                        if (!contactsByNumbers.containsKey(number)) {
                            contactsByNumbers.put(number, new CopyOnWriteArrayList<Long>());
                        }
                        contactsByNumbers.get(number).add(contactId);
                    }
                }
            }
        }
        return contactsByNumbers;
    }

    /**
     * Runs after loadPhoneNumbers, so only contacts that kept a phone number receive emails; ids
     * with no emails in the source are skipped.
     */
    private void loadEmails(Map<Long, Contact> contactList) {
        boolean showHiddenContact = Preferences.isShowAllContactsEnabled();
        LongSparseArray<Set<Email>> emails = mContactsDataSource.getAllEmailsById(showHiddenContact);
        Set<Long> contacts = contactList.keySet();
        for (Long contactId : contacts) {
            Set<Email> contactEmails = emails.get(contactId);
            if (contactEmails == null || contactEmails.isEmpty()) {
                continue;
            }
            Contact contact = contactList.get(contactId);
            for (Email address : contactEmails) {
                contact.addEmail(address);
            }
        }
    }

    @Override
    public void onThemeChanged() {
        // Uses the ids of whichever map is current when the theme changes.
        mPhotoManager.reloadPhotosCache(mContactsById.keySet());
    }
}
