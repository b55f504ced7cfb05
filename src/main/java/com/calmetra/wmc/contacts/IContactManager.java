package com.calmetra.wmc.contacts;

import android.graphics.Bitmap;
import android.net.Uri;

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
import com.calmetra.wmc.utils.ProgressStatus;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * <h1>com.calmetra.wmc.contacts</h1>
 * Interface for the Contacts manager meant to provide common functionality to contacts in the contact list.
 * There are methods and callbacks to load the contacts cache, as well as to load contact's pictures.
 */
public interface IContactManager {

    /**
     * Refresh the contacts cache.
     */
    void reloadContactsCache();

    /**
     * Refresh the contact's cache on this device. If a valid contact's
     * <code>id</code> and a valid contact <code>number</code> are provided, new information about this
     * contact will be loaded and available in the callback <code>cb</code>.
     *
     * @param id     The contact's id
     * @param number The contact's number
     * @param cb     Callback to get notified about contact refresh. See
     *               {@link com.calmetra.wmc.contacts.cb.IContactLoadedCallback#onContactLoaded(com.calmetra.wmc.contacts.entities.Contact)}
     */
    void retrieveContact(long id, String number, IContactLoadedCallback cb);

    /**
     * Start querying the content provider in order to get all the contacts that
     * have Android dialer capabilities.
     */
    void importContacts();

    /**
     * Sync the list of contacts cached locally with the list available in Android's contact list.
     */
    void syncContacts();

    /**
     * Update the list of cached contacts with the capabilities retrieved for this one provided capabilities list.
     *
     * @param capabilitiesList The list of capabilities associated with one contact
     */
    void updateCapabilities(Collection<Capabilities> capabilitiesList);

    /**
     * Subscribe to the Contacts cache change callbacks.
     *
     * @param callback The {@link IContactCacheLoadedCallback} callback
     */
    void subscribeCacheLoaded(IContactCacheLoadedCallback callback);

    /**
     * Unsubscribe from the Contacts cache change callbacks.
     *
     * @param callback The {@link IContactCacheLoadedCallback} callback
     */
    void unsubscribeCacheLoaded(IContactCacheLoadedCallback callback);

    /**
     * Indicates whether the Contacts cache is loaded or not.
     *
     * @return <code>True</code> if the Contacts cache is loaded, <code>False</code> otherwise
     */
    boolean isCacheLoaded();

    /**
     * Get the cached phone numbers
     *
     * @return List of PhoneNumber
     */
    Set<PhoneNumber> getCachedPhoneNumbers();

    /**
     * Get the list of cached contacts.
     *
     * @return The list of cached contacts or null if none
     */
    Set<Contact> getCachedContacts();

    /**
     * Get the cached contacts from the current number.
     *
     * @param number The contact's phone number. If SIP, contains the domain.
     * @return Contact associated with the given <code>number</code>, if available on cache.
     */
    Set<Contact> getCachedContactsByNumber(String number);

    /**
     * Get the cached contact associated with the given contact's <code>id</code>.
     *
     * @param id Contact's id
     * @return The cached contact associated with the given <code>id</code>, if available. Null otherwise.
     */
    Contact getCachedContactById(long id);

    /**
     * Retrieve the contact's photo asynchronously. The automatic decision between retrieving the contact bitmap
     * or loading the image from the file system will be made during this operation.
     *
     * @param contactId     Id of the contact whose photo is to be loaded
     * @param isPlaceholder Whether a placeholder is requested
     * @param callback      Callback associated with the operation
     * @return The contact bitmap if locally available, <code>NULL</code> otherwise
     */
    ContactPhotoBitmap getContactPhoto(long contactId, boolean isPlaceholder, IContactPhotoLoadedCallback callback);

    /**
     * Get a clean version of an incognito contact.
     *
     * @param contactId Contact's clean avatar to be loaded
     * @param callback  Callback to be notified on callback loaded
     */
    void getCleanContactPhoto(long contactId, boolean isPlaceholder, IContactCleanPhotoLoadedCallback callback);

    /**
     * Get the contact associated with the given Android's data URI.
     *
     * @param uri The data URI to be associated with a contact
     * @return Contact associated with the given <code>uri</code>
     */
    Contact getContactFromRawContactUri(Uri uri);

    /**
     * Set the contacts associated with the given ids as starred.
     *
     * @param numContacts Ids of the contacts
     */
    void setContactsStarred(List<Long> numContacts);

    /**
     * Set the <code>starred</code> value on the contact associated with the <code>contactId</code>.
     * If <code>contactId</code> is valid, make a precise query, returning only contacts whose contactId match.
     * If <code>contactId</code> is not valid, but <code>number</code> is valid, make a query based on the
     * <code>number</code>. If both arguments are not valid, an operation requirement will be thrown.
     * <code>cb</code> will be notified back with the result of the operation.
     *
     * @param starred   The star Status
     * @param contactId The contact's id to be stared
     * @param number    The contact's number
     * @param cb        Callback to be notified on set operation
     */
    void setContactStarred(boolean starred, long contactId, String number, ISetContactStarredCallback cb);

    /**
     * Set a custom ringtone value to the contact associated with the <code>contactId</code>.
     * If <code>contactId</code> is valid, make a precise query, returning only contacts whose contactId match.
     * If <code>contactId</code> is not valid, but <code>number</code> is valid, make a query based on the
     * <code>number</code>. If both arguments are not valid, an operation requirement will be thrown.
     * <code>cb</code> will be notified back with the result of the operation.
     *
     * @param uri       The uri to the audio file
     * @param contactId The contact's id
     * @param number    The contact's number
     * @param cb        Callback to be notified on set operation
     */
    void setContactCustomRingtone(Uri uri, long contactId, String number, ISetContactCustomRingtoneCallback cb);

    /**
     * Subscribe for general contact changes. For contact, specific changes regarding a specific contact,
     * check {@link #subscribeContactChanges(ISpecificContactUpdateCallback, Contact)}.
     *
     * @param cb The callback to be notified
     * @return True if success, False otherwise
     */
    boolean subscribeContactChanges(IGeneralContactUpdateCallback cb);

    /**
     * Subscribe for general changes on the given <code>contact</code>.
     *
     * @param cb      The callback to be notified
     * @param contact Contact to be subscribed for changes
     */
    void subscribeContactChanges(ISpecificContactUpdateCallback cb, Contact contact);

    /**
     * Unsubscribe from any contact changes.
     *
     * @param cb The {@link IBaseContactUpdateCallback} callback
     */
    void unsubscribeContactChanges(IBaseContactUpdateCallback cb);

    /**
     * Indicate whether the given <code>contact</code> is stored on the SIM card
     *
     * @param contact The contact
     * @return <code>True</code> if it is, <code>False</code> otherwise
     */
    boolean isSimContact(Contact contact);

    /**
     * Add a new contact to the Android's contacts list. The <code>newContact</code> will have a number of
     * elements computed on element: <code>firstName</code>, <code>surname</code>, <code>number</code> and <code>address1</code>.
     * <code>bitmapToBeSaved</code> will be shown in newly created contact.
     *
     * @param newContact      The {@link Contact} to be added
     * @param bitmapToBeSaved The {@link Bitmap} associated with the new {@link Contact}. If null, the new contact
     *                        will be added without photo
     * @throws UnsupportedOperationException {@link UnsupportedOperationException} if the input contact is in SIM format.
     */
    void addContact(Contact newContact, Bitmap bitmapToBeSaved) throws UnsupportedOperationException;

    /**
     * Update a new contact to the Android's contacts list. The <code>itemToUpdate</code> will
     * have a number of elements computed on element: <code>firstName</code>, <code>surname</code>, <code>number</code>
     * and <code>address1</code>. New {@link Bitmap} image will be shown in the updated contact.
     *
     * @param itemToUpdate    The {@link Contact} to be updated
     * @param bitmapToBeSaved The {@link Bitmap} associated with the {@link Contact}. If null, the contact
     *                        will be updated without photo
     */
    void updateContact(Contact itemToUpdate, Bitmap bitmapToBeSaved) throws UnsupportedOperationException;

    /**
     * Retrieve the mime data URI used in the input <code>dataUri</code>. If none, the target
     * package name is retrieved.
     *
     * @param dataUri The data URI to get the mimetype from
     * @return Mimetype or target package name associated with the input <code>dataUri</code>. If none is found,
     * then an empty string is returned.
     */
    String getMimeTypeFromDataUri(Uri dataUri);

    /**
     * Retrieve the number from the input <code>dataUri</code>.
     *
     * @param dataUri The data URI to compute the number from
     * @return The number associated with the input <code>dataUri</code>.
     */
    String getNumberFromDataUri(Uri dataUri);

    /**
     * Retrieve the lookup URI used to query data from the input <code>contactId</code> and <code>lookupKey</code>.
     *
     * @param contactId The contact's id
     * @param lookupKey The lookup key
     * @return The lookup URI from the contact's <code>contactId</code> and <code>lookupKey</code>
     */
    Uri getLookupUri(long contactId, String lookupKey);

    /**
     * Retrieve the latest ID of the contact associated with the given input <code>contactId</code> and <code>number</code>.
     * This method relies on the fact that getting a contact with a pair <code>contactId</code>, <code>number</code>
     * will always result in the same contact. This means that, if this contact is merged with a new one, the previous
     * <code>contactId</code> is not valid any more and its new value is used for querying.
     *
     * @param contactId The old contact ID
     * @param number    The contact number
     * @return The latest contact ID of the contact associated with the given input <code>contactId</code>
     * or -1 if contact doesn't exist anymore.
     */
    long getLatestContactId(long contactId, String number);

    /**
     * Subscribe to the contacts sync status changes
     *
     * @param listener ISyncStatusListener
     */
    void subscribeSyncStatusChanges(ISyncStatusListener listener);

    /**
     * Unsubscribe from the contacts sync status changes
     *
     * @param listener ISyncStatusListener
     */
    void unsubscribeSyncStatusChanges(ISyncStatusListener listener);

    /**
     * Get the current synchronization status
     *
     * @return {@link ProgressStatus} synchronisation status
     */
    ProgressStatus getSyncStatus();

    /**
     * Return the current user profile.
     *
     * @return MyContact with the current user details or null if no user is logged in.
     */
    MyContact getMyProfile();

    /**
     * Delete the input contact from the permanent cache memory and app memory cache.
     *
     * @param contact The contact
     * @return <code>True</code> if it was removed, <code>False</code> otherwise
     */
    boolean deleteContact(Contact contact);

}
