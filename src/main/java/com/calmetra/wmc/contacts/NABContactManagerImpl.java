/*
 * Implements the contact manager on top of the NABAPI address book, serving reads from a
 * NABContactsCacheManager and a NABContactPhotoManager built in the constructor, and turning
 * writes (star, ringtone, add, update, delete, import) into NABContact objects sent to NABAPI. It
 * subscribes to the cache, so every contact loaded there is scheduled with the photo manager
 * through onItemAdded. It also subscribes to NABAPI sync status events, folds them into a
 * ProgressStatus and pushes that to registered ISyncStatusListeners. Several lookups return fixed
 * values (null, -1, false) or do nothing.
 */
package com.calmetra.wmc.contacts;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.contacts.cb.IBaseContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactCleanPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISetContactCustomRingtoneCallback;
import com.calmetra.wmc.contacts.cb.ISetContactStarredCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISyncStatusListener;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.NABContactFactory;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.photos.NABContactPhotoManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.ProgressStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NABContactManagerImpl implements NABAPI.EventSyncStatusUpdateCallback, IContactManager,
        NABContactsCacheManager.ICacheUpdateListener {

    /**
     * Holds the listener created by importContacts so the listener can unsubscribe itself after
     * its first event; a later import overwrites it.
     */
    private NABAPI.EventContactListChangedCallback eventContactListChangedCallback = null;

    private NABContactPhotoManager mContactPhotoManager;

    private NABAddressBookListener mAddressBookListener;

    private NABContactsCacheManager mCacheManager;
    /**
     * Backed by a ConcurrentHashMap, so the sync callback can iterate while other threads
     * subscribe or unsubscribe.
     */
    private Set<ISyncStatusListener> mSyncListeners;
    /**
     * Replaced rather than mutated on each sync event, so a reference obtained from getSyncStatus
     * does not change afterwards.
     */
    private ProgressStatus mSyncStatus;
    private AndroidContactsDataSource mAndroidDataSource;

    /**
     * The cache and photo managers must exist before the address book listener, which is given
     * both; subscribing this to the cache is what routes loaded contacts to the photo manager, and
     * sync status is only received for TECH_OMACAB.
     */
    protected NABContactManagerImpl() {
        mSyncListeners = Collections.newSetFromMap(new ConcurrentHashMap<ISyncStatusListener, Boolean>());
        mSyncStatus = new ProgressStatus();
        mAndroidDataSource = new AndroidContactsDataSource();
        mCacheManager = new NABContactsCacheManager();
        mContactPhotoManager = new NABContactPhotoManager();
        mAddressBookListener = new NABAddressBookListener(mCacheManager, mContactPhotoManager);
        mCacheManager.subscribeCacheChanges(this);
        NABAPI.subscribeEventSyncStatusUpdate(this, NABDefinitions.NABTech.TECH_OMACAB);
    }

    @Override
    public void syncContacts() {
        NABAPI.syncContactList(true);
    }

    @Override
    public void updateCapabilities(Collection<Capabilities> capabilities) {
        //no-op
    }

    /**
     * Always returns null, so callers must handle a missing lookup URI.
     */
    @Override
    public Uri getLookupUri(long contactId, String lookupKey) {
        return null;
    }

    /**
     * Always returns -1 regardless of input.
     */
    @Override
    public long getLatestContactId(long contactId, String lookupKey) {
        return -1;
    }

    /**
     * The lookup key is ignored and the id is cast to int for NABAPI. On any error the callback
     * gets null; on success it gets a new Contact and the NAB contact is also passed to
     * onItemAdded so its photo is scheduled.
     */
    @Override
    public void retrieveContact(final long contactId, String lookupkey,
                                final IContactLoadedCallback cb) {
        NABAPI.GetContactCallback callback = new NABAPI.GetContactCallback() {
            @Override
            public void onGetContact(NABDefinitions.NABError rc, NABContact contact) {
                if (rc != NABDefinitions.NABError.ERROR_NONE) {
                    cb.onContactLoaded(null);
                } else {
                    cb.onContactLoaded(new Contact(contact));
                    NABContactManagerImpl.this.onItemAdded(contactId, contact);
                }
            }
        };
        NABAPI.retrieveContact(callback, (int) contactId);
    }

    @Override
    public boolean isSimContact(Contact contact) {
        return false;
    }

    @Override
    public String getNumberFromDataUri(Uri uri) {
        return mAndroidDataSource.getNumberFromDataUri(uri);
    }

    @Override
    public String getMimeTypeFromDataUri(Uri uri) {
        return mAndroidDataSource.getMimeTypeFromDataUri(uri);
    }

    /**
     * A -1 id from the Android data source means the raw contact was not resolved and yields null;
     * otherwise the id is looked up in the NAB cache.
     */
    @Override
    public Contact getContactFromRawContactUri(Uri rawContactUri) {
        long contactId = mAndroidDataSource.getContactIdFromRawContactUri(rawContactUri);
        return contactId == -1 ? null : getCachedContactById(contactId);
    }

    @Override
    public void subscribeCacheLoaded(IContactCacheLoadedCallback cb) {
        mCacheManager.subscribeCacheLoaded(cb);
    }

    @Override
    public void unsubscribeCacheLoaded(IContactCacheLoadedCallback cb) {
        mCacheManager.unsubscribeCacheLoaded(cb);
    }

    @Override
    public Set<Contact> getCachedContacts() {
        return mCacheManager.getCachedContacts(null);
    }

    @Override
    public Set<Contact> getCachedContactsByNumber(String internationalNumber) {
        return mCacheManager.getContactsByNumber(internationalNumber);
    }

    @Override
    public Contact getCachedContactById(long id) {
        return mCacheManager.getContactById(id);
    }

    @Override
    public Set<PhoneNumber> getCachedPhoneNumbers() {
        return mCacheManager.getAllPhoneNumbers();
    }

    @Override
    public void reloadContactsCache() {
        mCacheManager.reloadContacts();
    }

    @Override
    public ContactPhotoBitmap getContactPhoto(long contactId, boolean isHighPriority, IContactPhotoLoadedCallback cb) {
        return mContactPhotoManager.get(contactId, isHighPriority, cb);
    }

    @Override
    public void getCleanContactPhoto(long contactId, boolean isHighPriority, IContactCleanPhotoLoadedCallback cb) {
        mContactPhotoManager.getCleanPhoto(contactId, isHighPriority, cb);
    }

    /**
     * The cached Contact is changed in place before being sent to NABAPI. If it is not cached, the
     * callback reports the opposite of the requested value with false, meaning the star state did
     * not change.
     */
    @Override
    public void setContactStarred(boolean favourite, long contactId, String lookupkey, ISetContactStarredCallback cb) {
        Contact contact = mCacheManager.getContactById(contactId);

        if (contact == null) {
            if (cb != null) {
                cb.onContactStarredChanged(!favourite, false);
            }
        } else {
            contact.setStarred(favourite);
            updateContact(contact);

            if (cb != null) {
                cb.onContactStarredChanged(favourite, true);
            }
        }
    }

    /**
     * Afterwards every cached contact is starred exactly when its id is in contactIds; contacts
     * already in that state are skipped so only real changes reach NABAPI. Example: contactIds
     * [3], with 3 unstarred and 5 starred, updates 3 to starred and 5 to unstarred. Ids not in the
     * cache are ignored.
     */
    @Override
    public void setContactsStarred(List<Long> contactIds) {
        Set<Contact> contacts = mCacheManager.getCachedContacts(null);

        for (Contact contact : contacts) {
            boolean newFav = contactIds.contains(contact.getId());
            if (newFav == contact.isStarred()) {
                continue;
            }
            contact.setStarred(newFav);
            updateContact(contact);
        }
    }

    /**
     * The callback fires in both branches and carries no result, so callers cannot tell whether
     * the contact was found.
     */
    @Override
    public void setContactCustomRingtone(Uri uri, long contactId, String lookupkey, ISetContactCustomRingtoneCallback cb) {
        Contact contact = mCacheManager.getContactById(contactId);
        if (contact == null) {
            if (cb != null) {
                cb.onContactCustomRingtoneChanged();
            }
        } else {
            contact.setCustomRingtone(uri);
            updateContact(contact);
            if (cb != null) {
                cb.onContactCustomRingtoneChanged();
            }
        }
    }

    /**
     * Reuses the picture path the photo manager holds for this contact, so star and ringtone
     * updates resend the existing picture instead of a bitmap.
     */
    private void updateContact(Contact contact) {
        String picturePath = mContactPhotoManager.getPath(contact.getId());
        NABContact nabContact = NABContactFactory.makeContact(contact, picturePath);
        NABAPI.updateContact(nabContact);
    }

    @Override
    public void updateContact(Contact contact, Bitmap bitmap) {
        NABContact nabContact = NABContactFactory.makeContact(contact, bitmap);
        NABAPI.updateContact(nabContact);
    }

    @Override
    public void addContact(Contact contact, Bitmap bitmap) {
        NABContact nabContact = NABContactFactory.makeContact(contact, bitmap);
        NABAPI.addContact(nabContact);
    }

    /**
     * Returns true as soon as the removal is handed to NABAPI.
     */
    @Override
    public boolean deleteContact(Contact contact) {
        NABAPI.removeContact((int) contact.getId());
        return true;
    }

    /**
     * Returns immediately; the import runs on a new thread, and the cache is reloaded only when
     * NABAPI later reports a contact list change.
     */
    @Override
    public void importContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NABContact> contacts = new ArrayList<>();

                // The same flag is passed to all three queries so the contact, phone and email
                // maps cover the same set of contacts.
                boolean showHiddenContacts = Preferences.isShowAllContactsEnabled();

                // ANDROID CONTACTS
                Map<Long, Contact> androidContacts = mAndroidDataSource.getAllContacts(showHiddenContacts);
                LongSparseArray<List<PhoneNumber>> androidPhones = mAndroidDataSource.getAllPhoneNumbersById(showHiddenContacts);
                LongSparseArray<Set<Email>> androidEmails = mAndroidDataSource.getAllEmailsById(showHiddenContacts);

                // 1. Remove contacts that dont have numbers
                // 2. Merge contacts
                Iterator<Long> iterator = androidContacts.keySet().iterator();
                // Uses the iterator so entries can be removed while walking. A contact with no
                // phone list or an empty one is dropped; otherwise its phones are merged, skipping
                // empty values and numbers it already has, and only then are its emails added.
                while (iterator.hasNext()) {
                    Long androidId = iterator.next();
                    List<PhoneNumber> phoneNumbers = androidPhones.get(androidId);
                    if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
                        for (PhoneNumber phoneNumber : phoneNumbers) {
                            if (!TextUtils.isEmpty(phoneNumber.getValue()) &&
                                    !androidContacts.get(androidId).hasNumber(phoneNumber)) {
                                androidContacts.get(androidId).addNumber(phoneNumber);
                            }
                        }
                        Set<Email> emails = androidEmails.get(androidId);
                        if (emails != null && !emails.isEmpty()) {
                            for (Email email : emails) {
                                androidContacts.get(androidId).addEmail(email);
                            }
                        }
                    } else {
                        iterator.remove();
                    }
                }
                // Only contacts that kept at least one number reach this point; each gets its
                // Android photo attached.
                for (Contact contact : androidContacts.values()) {
                    Bitmap photo = mAndroidDataSource.getContactPhoto(contact.getId());
                    NABContact nabContact = NABContactFactory.makeContact(contact, photo);
                    contacts.add(nabContact);
                }

                // Kept in a field so the callback can unsubscribe itself
                eventContactListChangedCallback = new NABAPI.EventContactListChangedCallback() {
                    @Override
                    public void onEventContactListChanged(List<NABContact> contacts) {
                        // we already have the contacts that were imported -> reload them
                        ContactManager.getInstance().reloadContactsCache();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                NABAPI.unSubscribeEventContactListChanged(eventContactListChangedCallback);
                            }
                        }).start();
                    }
                };

                // Subscribing before sending the contacts means the change event caused by this
                // import cannot be missed.
                NABAPI.subscribeEventContactListChanged(eventContactListChangedCallback);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "NABContactManagerImpl", "addContacts: Adding " + contacts.size() + " contacts");
                // On a primary device with the filtered primary setting on, the imported contacts
                // replace the whole NAB list; otherwise they are appended to it.
                if (Preferences.getFilteredNabPrimaryCfg() && DeviceUtils.isPrimaryDevice()) {
                    NABAPI.replaceContactList(contacts);
                } else {
                    NABAPI.addContacts(contacts);
                }
            }
        }).start();
    }

    @Override
    public MyContact getMyProfile() {
        return mAndroidDataSource.getMyProfile();
    }

    @Override
    public ProgressStatus getSyncStatus() {
        return mSyncStatus;
    }

    @Override
    public boolean subscribeContactChanges(IGeneralContactUpdateCallback cb) {
        return mAddressBookListener.subscribeContactChanges(cb);
    }

    @Override
    public void unsubscribeContactChanges(IBaseContactUpdateCallback cb) {
        mAddressBookListener.unsubscribeContactChanges(cb);
    }

    /**
     * The contact id is cast to int, matching the ids NABAPI uses.
     */
    @Override
    public void subscribeContactChanges(ISpecificContactUpdateCallback cb, Contact contact) {
        mAddressBookListener.subscribeContactChanges(cb, (int) contact.getId());
    }

    /**
     * Null listeners are ignored, and a listener already present is not added twice.
     */
    @Override
    public void subscribeSyncStatusChanges(ISyncStatusListener cb) {
        if (cb == null) {
            return;
        }
        if (!mSyncListeners.contains(cb)) {
            mSyncListeners.add(cb);
        }
    }

    @Override
    public void unsubscribeSyncStatusChanges(ISyncStatusListener cb) {
        if (cb == null) {
            return;
        }
        if (mSyncListeners.contains(cb)) {
            mSyncListeners.remove(cb);
        }
    }

    /**
     * Called by the cache for every contact it loads and by retrieveContact; the photo is
     * scheduled from the contact's picture path at normal priority with no callback.
     */
    @Override
    public void onItemAdded(long key, NABContact item) {
        // Schedule the contact to the contact photo manager
        mContactPhotoManager.scheduleAdd(key, false, item.getPicturePath(), null);
    }

    @Override
    public boolean isCacheLoaded() {
        return !mCacheManager.isReloading();
    }

    /**
     * Failure and completion both reset progress to 0/0. While ongoing, i is the progress count
     * and the total only grows: with total 10, i=4 gives (10, 4) and i=12 gives (12, 12). Other
     * states keep the previous status, but listeners are notified after every event.
     */
    @Override
    public void onEventSyncStatusUpdate(NABDefinitions.NABTech eNABTech, int i, NABDefinitions.NABSyncState nabSyncState, NABDefinitions.NABSyncStateReason nabSyncStateReason) {
        ReportManagerAPI.debug("NABContactManagerImpl", "onEventSyncStatusUpdate. i=" + i +
                "; nabSyncState" + nabSyncState + "; nabSyncStateReason=" + nabSyncStateReason);
        switch (nabSyncState) {
            case STATE_FAILED:
            case STATE_DONE: {
                mSyncStatus = new ProgressStatus(0, 0);
                break;
            }
            case STATE_ONGOING: {
                if (i > mSyncStatus.getTotal()) {
                    mSyncStatus = new ProgressStatus(i, i);
                } else {
                    mSyncStatus = new ProgressStatus(mSyncStatus.getTotal(), i);
                }
                break;
            }
        }

        for (ISyncStatusListener cb : mSyncListeners) {
            cb.onSyncStatusChanged(mSyncStatus);
        }
    }
}
