/*
 * Keeps the device default call ringtone and notification sound, plus a notification sound for
 * each contact. The defaults are read and written straight through Android's RingtoneManager. When
 * no actual default is set, the getters fall back to the system default URI. The per-contact map
 * is stored in Preferences as one JSON string. Every lookup and update reads the whole map,
 * changes it in memory and writes it all back, so nothing is cached between calls. Once the
 * contact cache reports it has loaded, a background task checks every stored reference against the
 * cached contacts and rewrites the map if any entry had to be moved or dropped.
 */
package com.calmetra.wmc.media.ringtones;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.ISetContactCustomRingtoneCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactReference;
import com.calmetra.wmc.utils.Preferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages custom ringtones, which will be used by application.
 * Acts like proxy between clients and system ringtones methods
 * Manages contact based notification sounds and general ringtones and notification sounds
 */

public class CustomRingtonesManagerImpl implements IContactCacheLoadedCallback, ICustomRingtonesManager {

    // Debug macros
    private static final String TAG = CustomRingtonesManagerImpl.class.getSimpleName();

    /**
     * Taken from the application once, when the class is initialized, and shared by every instance
     * for all RingtoneManager calls.
     */
    private static Context sContext = WmcApplication.getContext();

    // Executer for non-ui thread events
    private ThreadPoolExecutor mExecuter = new ThreadPoolExecutor(1,        // Corepool size
            1,                                                                 // Max pool size
            1,                                                                 // Keep alive time
            TimeUnit.MILLISECONDS,                                // TimeUnit for the time...
            new LinkedBlockingQueue<Runnable>());                 // Runnable queue to store pending items

    /**
     * The thread factory makes the executor's single worker a minimum-priority thread. Cache
     * checks from onCacheLoaded therefore run one at a time, in the order they were queued, away
     * from the caller's thread.
     */
    public CustomRingtonesManagerImpl() {
        mExecuter.setThreadFactory(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        ContactManager.getInstance().subscribeCacheLoaded(this);
    }

    @Override
    public void setNotificationSound(Uri fileUri) {
        // Writes the system-wide default notification sound, not an app-only setting; the platform
        // requires permission to write system settings for this.
        RingtoneManager.setActualDefaultRingtoneUri(sContext, RingtoneManager.TYPE_NOTIFICATION, fileUri);
    }

    @Override
    public Uri getGeneralNotificationsSound() {
        Uri ringtoneFile = getCustomNotificationsSound();
        if (ringtoneFile == null) {
            // A null actual default falls back to the generic default-notification URI, so this
            // method does not hand null to callers.
            ringtoneFile = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return ringtoneFile;
    }

    /**
     * Get the application notification tone
     *
     * @return Notification tone file URI
     */
    public Uri getCustomNotificationsSound() {
        // Can be null when the device has no default notification sound set;
        // getGeneralNotificationsSound covers that case.
        return RingtoneManager.getActualDefaultRingtoneUri(sContext, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Override
    public void setRingtoneCalls(Uri filePath) {
        // Like setNotificationSound, this changes the system-wide default call ringtone.
        RingtoneManager.setActualDefaultRingtoneUri(sContext, RingtoneManager.TYPE_RINGTONE, filePath);
    }

    @Override
    public Uri getRingtoneCalls() {
        Uri ringtoneFile = getCustomRingtoneCalls();
        if (ringtoneFile == null) {
            // Same fallback as the notification getter, using the generic default-ringtone URI.
            ringtoneFile = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        return ringtoneFile;
    }

    /**
     * Get the calls ringtone
     *
     * @return Calls ringtone file URI
     */
    public Uri getCustomRingtoneCalls() {
        return RingtoneManager.getActualDefaultRingtoneUri(sContext, RingtoneManager.TYPE_RINGTONE);
    }

    @Override
    public void updateContactNotificationSound(Contact contact, Uri uri, ISetContactCustomRingtoneCallback cb) {
        // A null contact is ignored without logging, and the callback is not called.
        if (contact != null) {
            updateContactNotificationSound(contact.getReference(), uri, cb);
        }
    }

    @Override
    public void updateContactNotificationSound(ContactReference contactReference, Uri uri, ISetContactCustomRingtoneCallback cb) {
        ReportManagerAPI.debug(TAG, "updateContactNotificationSound()");
        if (contactReference == null) {
            // A null reference is only logged; the stored map is left alone and the callback is
            // not called.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Contact reference is null, uri:" + uri);
        } else {
            // This is a read-modify-write of the whole stored map. A null uri deletes the
            // contact's entry, and does nothing if there is none. Any other uri adds or replaces
            // the entry. Keys match through ContactReference's equals and hashCode.
            HashMap<ContactReference, Uri> ringtones = readFromPreferences();

            if (uri == null) {
                ringtones.remove(contactReference);
            } else {
                ringtones.put(contactReference, uri);
            }

            // toJson removes each entry it serializes from the map it is given, so this map is not
            // used again after the write.
            writeToPreferences(ringtones);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Contact alert ringtone changed: contactID:" + contactReference.getContactId() + "uri:" + uri);
            if (cb != null) {
                // Runs synchronously on the caller's thread, after the write.
                cb.onContactCustomRingtoneChanged();
            }
        }
    }

    @Override
    public Uri getContactNotificationSound(Contact contact) {
        ReportManagerAPI.debug(TAG, "getContactNotificationSound(Contact)");
        // A null contact returns null without reading preferences.
        return contact == null ? null : getContactNotificationSound(contact.getReference());
    }

    @Override
    public Uri getContactNotificationSound(ContactReference contactReference) {
        Uri uri = null;
        if (contactReference != null) {
            ReportManagerAPI.debug(TAG, "getContactNotificationSound(ContactReference) contactID: " + contactReference.getContactId() + " | LookupKey: " + contactReference.getLookupKey());
            // Parses the full stored JSON on every call. Returns null when there is no entry for
            // this reference.
            HashMap<ContactReference, Uri> ringtones = readFromPreferences();
            if (ringtones.containsKey(contactReference)) {
                uri = ringtones.get(contactReference);
            }
        }
        return uri;
    }

    /**
     * Read contacts Custom Notification Ringtones map from Preferences
     */
    private HashMap<ContactReference, Uri> readFromPreferences() {

        ReportManagerAPI.debug(TAG, "readFromPreferences()");

        HashMap<ContactReference, Uri> ringtones = new HashMap<>();

        try {
            String currentRingtones = Preferences.getContactsCustomNotificationRingtones();

            // An empty or missing stored string yields an empty map without parsing.
            if (!TextUtils.isEmpty(currentRingtones)) {
                fromJson(new JSONObject(currentRingtones), ringtones);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ringtones;
    }

    /**
     * Write contacts Custom Notification Ringtones map to Preferences
     *
     * @param ringtones Data to be saved
     */
    private boolean writeToPreferences(HashMap<ContactReference, Uri> ringtones) {

        ReportManagerAPI.debug(TAG, "writeToPreferences()");

        try {
            // Returns false only when toJson throws; in that case the stored string is left
            // unchanged.
            JSONObject jsonObj = toJson(ringtones);
            Preferences.setContactsCustomNotificationRingtones(jsonObj == null ? null : jsonObj.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Create json object for stored custom notification ringtones
     *
     * @param ringtones HashMap<ContactReference, Uri> items for ringtones stored
     * @return json object for ringtones stored
     * @throws JSONException
     */
    private JSONObject toJson(HashMap<ContactReference, Uri> ringtones) throws JSONException {

        // Builds an object whose "ringtones" array holds one object per entry, with the reference
        // JSON under "contact" and the uri string under "ringtone_uri". An empty map gives an
        // empty array.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        Iterator<Map.Entry<ContactReference, Uri>> it = ringtones.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<ContactReference, Uri> pairs = it.next();

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("contact", pairs.getKey().toJson());
                jsonObj.put("ringtone_uri", pairs.getValue().toString());
                jsonArray.put(jsonObj);
            } catch (JSONException e) {
                // Entries that fail to serialize are kept in the map
                continue;
            }
            // Reached only after the entry was added to the array. Written entries are removed
            // from the caller's map, and entries that failed to serialize stay in it.
            it.remove();
        }

        // put returns the same object, so the result is never null.
        return jsonObject.put("ringtones", jsonArray);
    }

    /**
     * Retrieve data from json object
     *
     * @param json     JSON object to get data from
     * @param ringtone Hashmap to put data
     * @throws JSONException
     */
    private void fromJson(JSONObject json, HashMap<ContactReference, Uri> ringtone) throws JSONException {

        // Clears first so the map holds only what this JSON contains. A missing "ringtones" array,
        // or an entry without "contact" or "ringtone_uri", throws and stops parsing at that entry.
        ringtone.clear();

        JSONArray array = json.getJSONArray("ringtones");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ContactReference contactReference = new ContactReference(object.getJSONObject("contact"));
            String path = object.getString("ringtone_uri");
            Uri uri = Uri.parse(path);
            ringtone.put(contactReference, uri);
        }
    }

    @Override
    public void onCacheLoaded() {
        // The check is queued on the single low-priority executor thread instead of running on the
        // thread that delivered the callback.
        mExecuter.execute(new Runnable() {

            @Override
            public void run() {

                ReportManagerAPI.debug(TAG, "onCacheLoaded() - Checking Custom Notification sounds...");

                HashMap<ContactReference, Uri> ringtones = readFromPreferences();

                if (ringtones != null && ringtones.size() != 0) {

                    Uri uri;
                    Iterator<Map.Entry<ContactReference, Uri>> it;
                    ContactReference contactReference;
                    Map.Entry<ContactReference, Uri> pairs;
                    boolean hasUpdates = false;

                    // Re-keyed uris are collected here rather than put into ringtones during the
                    // loop, because changing that map while iterating it would break the iterator.
                    HashMap<ContactReference, Uri> auxMap = new HashMap<>();
                    it = ringtones.entrySet().iterator();

                    while (it.hasNext()) {
                        pairs = it.next();
                        contactReference = pairs.getKey();

                        Contact contact = ContactManager.getInstance().getCachedContactById(contactReference.getContactId());
                        // An entry is kept as is only when the cached contact with its id still
                        // has the same lookup key. Otherwise the entry is removed, and its uri is
                        // carried to a new reference if a contact can be found.
                        if (contact == null || !contact.getLookupKey().equals(contactReference.getLookupKey())) {
                            ReportManagerAPI.debug(TAG, "onCacheLoaded() Removing contactID: " + contactReference.getContactId() + " | LookupKey: " + contactReference.getLookupKey());
                            hasUpdates = true;
                            uri = pairs.getValue();
                            it.remove();
                            // With no contact at the old id, the old id and lookup key go to
                            // getLatestContactId, and the returned id is looked up in the cache.
                            // If a contact exists at the old id but has another lookup key, that
                            // contact is used as found.
                            if (contact == null) {
                                long newID = ContactManager.getInstance().getLatestContactId(contactReference.getContactId(), contactReference.getLookupKey());
                                contact = ContactManager.getInstance().getCachedContactById(newID);
                            }
                            if (contact != null) {
                                ReportManagerAPI.debug(TAG, "onCacheLoaded() Adding contactID: " + contact.getId() + " | LookupKey: " + contact.getLookupKey());
                                ContactReference newRef = contact.getReference();
                                // When two old entries lead to the same new reference, the first
                                // stays unless the later one's old lookup key is a prefix of the
                                // new key. Example: for new key "abc", the uri from old key "ab"
                                // replaces one from "zz", but the "zz" uri never replaces the "ab"
                                // one.
                                if (!auxMap.containsKey(newRef)) {
                                    auxMap.put(newRef, uri);
                                } else if (newRef.getLookupKey().startsWith(contactReference.getLookupKey())) {
                                    auxMap.put(newRef, uri);
                                }
                            }
                        }
                    }

                    if (hasUpdates) {
                        ReportManagerAPI.debug(TAG, "onCacheLoaded() hasUpdates - Writing new values");
                        // Merged uris replace any still-matching entry with the same reference.
                        // Entries with no resolvable contact stay dropped. Nothing is written when
                        // every entry matched.
                        ringtones.putAll(auxMap);
                        CustomRingtonesManagerImpl.this.writeToPreferences(ringtones);
                    }
                }
            }
        });
    }
}
