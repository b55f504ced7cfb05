/*
 * Adapts the app's contact-manager interface to the device address book by handing each call to
 * one of five collaborators: a data source for provider reads and writes, a sync manager, a photo
 * manager, an in-memory cache and an address-book change listener. Reads of cached contacts,
 * numbers and load state go to the cache, while direct lookups and edits go to the data source.
 * After a successful edit the code invalidates any cache reload still running, and for starring
 * and deletion it also forces the listener to recheck the address book. Retrieval, starring and
 * ringtone changes each start a new thread, and their callbacks run on that thread.
 */
package com.calmetra.wmc.contacts;

import android.graphics.Bitmap;
import android.net.Uri;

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
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.photos.AndroidContactPhotoManager;
import com.calmetra.wmc.contacts.sync.AndroidContactsSyncManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.ProgressStatus;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Implementation of a contact manager using the Android Contact Provider.
 */
public class AndroidContactManagerImpl implements IContactManager {

    /**
     * Field initializers run in textual order, so the photo manager exists before the cache
     * manager and listener receive it; moving these declarations would hand them null.
     */
    private AndroidContactsDataSource mContactsDataSource = new AndroidContactsDataSource();
    private AndroidContactsSyncManager mContactsSyncManager = new AndroidContactsSyncManager();
    private AndroidContactPhotoManager mContactPhotoManager = new AndroidContactPhotoManager();
    /**
     * The listener shares this same cache and photo manager, so changes it detects act on the
     * instances this class reads from.
     */
    private AndroidContactsCacheManager mContactCacheManager = new
            AndroidContactsCacheManager(mContactPhotoManager);
    private AndroidAddressBookListener mAddressBookListener = new AndroidAddressBookListener
            (mContactPhotoManager, mContactCacheManager);

	/**
     * Protected constructor
     */
    protected AndroidContactManagerImpl() {
    }

    /**
     * A preference picks the action on each call: when raw-contacts integration is enabled a full
     * sync runs, otherwise everything the sync manager wrote is deleted, so turning the option off
     * empties it on the next call.
     */
    @Override
    public void syncContacts() {
        boolean isRawContactsIntegrationEnabled = Preferences.isRawContactsIntegrationEnabled();
        ReportManagerAPI.info("AndroidContactManagerImpl", "syncContacts. " +
                "isRawContactsIntegrationEnabled=" + isRawContactsIntegrationEnabled);

        if (isRawContactsIntegrationEnabled) {
            mContactsSyncManager.fullSync();
        }
        else {
            mContactsSyncManager.deleteAll();
        }
    }

	@Override
	public void importContacts() {

	}

    @Override
    public void updateCapabilities(final Collection<Capabilities> capabilities) {
        mContactsSyncManager.updateCapabilities(capabilities);
    }

    @Override
    public ProgressStatus getSyncStatus() {
        // Device contacts are not synced by the app: no sync is ever running.
        return new ProgressStatus();
    }

    @Override
    public MyContact getMyProfile() {
        return mContactsDataSource.getMyProfile();
    }

    @Override
    public boolean subscribeContactChanges(IGeneralContactUpdateCallback generalCallback) {
        return mAddressBookListener.subscribeContactChanges(generalCallback);
    }

    @Override
    public void unsubscribeContactChanges(IBaseContactUpdateCallback generalCallback) {
        mAddressBookListener.unsubscribeContactChanges(generalCallback);
    }

    /**
     * The listener is keyed by the contact's reference rather than the contact object, and a null
     * contact throws before anything is registered.
     */
    @Override
    public void subscribeContactChanges(ISpecificContactUpdateCallback specificCallback, Contact
            contact) {
        mAddressBookListener.subscribeContactChanges(specificCallback, contact.getReference());
    }

    @Override
    public void subscribeSyncStatusChanges(ISyncStatusListener listener) {
        // No sync status ever changes here
    }

    @Override
    public void unsubscribeSyncStatusChanges(ISyncStatusListener listener) {
    }

    @Override
    public Uri getLookupUri(long contactId, String lookupKey) {
        return mContactsDataSource.getContactUri(contactId, lookupKey);
    }

    @Override
    public long getLatestContactId(long contactId, String contactLookup) {
        return mContactsDataSource.getLatestContactId(contactId, contactLookup);
    }

    /**
     * Loading, caching and the callback all run on a fresh thread, so the callback must not assume
     * the caller's thread and must be non-null.
     */
    @Override
    public void retrieveContact(final long contactId, final String lookupkey, final
    IContactLoadedCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Contact contact = mContactsDataSource.getContact(contactId, lookupkey);
                // The cache entry is replaced before the callback fires, so a callback that calls
                // getCachedContactById sees the freshly loaded contact.
                mContactCacheManager.replaceContact(contactId, contact);
                callback.onContactLoaded(contact);
            }
        }).start();
    }

    /**
     * Only the contact's id is consulted, not its lookup key.
     */
    @Override
    public boolean isSimContact(Contact contact) {
        return mContactsDataSource.isSimContact(contact.getId());
    }

    @Override
    public String getNumberFromDataUri(Uri dataUri) {
        return mContactsDataSource.getNumberFromDataUri(dataUri);
    }

    @Override
    public String getMimeTypeFromDataUri(Uri dataUri) {
        return mContactsDataSource.getMimeTypeFromDataUri(dataUri);
    }

    /**
     * The data source returns -1 when the URI resolves to no contact, which is mapped to null; a
     * URI resolving to id 42 instead returns getCachedContactById(42), so the result reflects the
     * cache rather than a fresh provider read.
     */
    @Override
    public Contact getContactFromRawContactUri(Uri uri) {
        long contactId = mContactsDataSource.getContactIdFromRawContactUri(uri);
        return (contactId == -1) ? null : getCachedContactById(contactId);
    }

    @Override
    public void subscribeCacheLoaded(IContactCacheLoadedCallback callback) {
        mContactCacheManager.subscribeCacheLoaded(callback);
    }

    @Override
    public void unsubscribeCacheLoaded(IContactCacheLoadedCallback callback) {
        mContactCacheManager.unsubscribeCacheLoaded(callback);
    }

    /**
     * Reports loaded whenever no reload is running.
     */
    @Override
    public boolean isCacheLoaded() {
        return !mContactCacheManager.isReloading();
    }

    @Override
    public Set<Contact> getCachedContacts() {
        return mContactCacheManager.getCachedContacts(null);
    }

    @Override
    public Set<Contact> getCachedContactsByNumber(String number) {
        return mContactCacheManager.getContactsByNumber(number);
    }

    @Override
    public Contact getCachedContactById(long contactId) {
        return mContactCacheManager.getContactById(contactId);
    }

    @Override
    public Set<PhoneNumber> getCachedPhoneNumbers() {
        return mContactCacheManager.getAllPhoneNumbers();
    }

    @Override
    public void reloadContactsCache() {
        mContactCacheManager.reloadContacts();
    }

    /**
     * The current photo result is returned at once, and the callback is passed through to the
     * photo manager.
     */
    @Override
    public ContactPhotoBitmap getContactPhoto(long contactId, boolean highRes, IContactPhotoLoadedCallback callback) {
        return mContactPhotoManager.get(contactId, highRes, callback);
    }

    @Override
    public void getCleanContactPhoto(long contactId, boolean highRes, IContactCleanPhotoLoadedCallback callback) {
        mContactPhotoManager.getCleanPhoto(contactId, highRes, callback);
    }

    /**
     * Runs on a new thread, and the callback may be null.
     */
    @Override
    public void setContactStarred(final boolean starred, final long contactId, final String
            lookupkey, final ISetContactStarredCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = mContactsDataSource.setContactStarred(starred, contactId,
                        lookupkey);
                // On success the cache reload is invalidated only when one is running, and the
                // listener recheck makes the change reach the cache.
                if(success) {
                    if (mContactCacheManager.isReloading()) {
                        mContactCacheManager.invalidateReload();
                    }

                    mAddressBookListener.forceAddressBookCheck();
                    if (callback != null) {
                        callback.onContactStarredChanged(starred, true);
                    }
                } else {
                    if (callback != null) {
                        // On failure the callback gets the opposite of the requested state with
                        // false, so requesting true and failing reports (false, false), the state
                        // the contact keeps.
                        callback.onContactStarredChanged(!starred, false);
                    }
                }
            }
        }).start();
    }

    /**
     * No callback is taken, so a failed write leaves no trace: the cache and listener are touched
     * only on success.
     */
    @Override
    public void setContactsStarred(final List<Long> starredContactIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = mContactsDataSource.setContactsStarred(starredContactIds);

                if (success) {
                    if (mContactCacheManager.isReloading()) {
                        mContactCacheManager.invalidateReload();
                    }

                    mAddressBookListener.forceAddressBookCheck();
                }
            }
        }).start();
    }

    /**
     * Runs on a new thread. Unlike starring, no address-book check is forced after a successful
     * write.
     */
    @Override
    public void setContactCustomRingtone(final Uri ringtone, final long contactId, final String
            lookupkey, final ISetContactCustomRingtoneCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = mContactsDataSource.setContactCustomRingtone(ringtone, contactId,
                        lookupkey);
                if(success) {
                    if (mContactCacheManager.isReloading()) {
                        mContactCacheManager.invalidateReload();
                    }

                    // The callback carries no result and fires the same way on success and
                    // failure, so a listener cannot tell them apart from this call.
                    if (callback != null) {
                        callback.onContactCustomRingtoneChanged();
                    }
                } else {
                    if (callback != null) {
                        callback.onContactCustomRingtoneChanged();
                    }
                }
            }
        }).start();
    }
    /**
     * Runs on the caller's thread. Any running reload is invalidated before the write and whatever
     * its outcome, and an exception from the data source propagates after that invalidation.
     */
    @Override
    public void updateContact(Contact contact, Bitmap picture) throws
            UnsupportedOperationException {
        if (mContactCacheManager.isReloading()) {
            mContactCacheManager.invalidateReload();
        }
        mContactsDataSource.updateContact(contact, picture);
    }

    /**
     * Same order as updateContact: the reload is invalidated first, then the insert runs on the
     * caller's thread.
     */
    @Override
    public void addContact(Contact contact, Bitmap picture) throws UnsupportedOperationException {
        if (mContactCacheManager.isReloading()) {
            mContactCacheManager.invalidateReload();
        }
        mContactsDataSource.addContact(contact, picture);
    }

    @Override
    public boolean deleteContact(Contact contact) {
        // The data source returns a count, and success means at least one row was removed: a count
        // of 0 returns false and leaves the cache and listener alone. A null contact throws here.
        boolean success = mContactsDataSource.deleteContact(contact.getId(), contact.getLookupKey()) > 0;
        if (success) {
            if (mContactCacheManager.isReloading()) {
                mContactCacheManager.invalidateReload();
            }
            mAddressBookListener.forceAddressBookCheck();
        }

        return success;
    }
}
