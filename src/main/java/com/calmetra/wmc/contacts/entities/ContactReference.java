package com.calmetra.wmc.contacts.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reference to a contact: its id and its lookup key.
 */
public class ContactReference {

    private static final String JSON_ID = "id";
    private static final String JSON_LOOKUP_KEY = "lookupKey";

    /**
     * Contact id.
     */
    private final long mContactId;

    /**
     * Contact lookup key.
     */
    private final String mLookupKey;

    public ContactReference(long contactId, String lookupKey) {
        mContactId = contactId;
        mLookupKey = lookupKey;
    }

    public ContactReference(JSONObject object) throws JSONException {
        this(object.getLong(JSON_ID), object.optString(JSON_LOOKUP_KEY, null));
    }

    public long getContactId() {
        return mContactId;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    /**
     * Get the reference as a JSON object, the form {@link #ContactReference(JSONObject)} reads.
     *
     * @return JSON object.
     * @throws JSONException on a JSON error.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(JSON_ID, mContactId);
        object.put(JSON_LOOKUP_KEY, mLookupKey);
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactReference)) {
            return false;
        }
        ContactReference other = (ContactReference) o;
        return mContactId == other.mContactId
                && (mLookupKey == null ? other.mLookupKey == null : mLookupKey.equals(other.mLookupKey));
    }

    @Override
    public int hashCode() {
        return 31 * (int) (mContactId ^ (mContactId >>> 32)) + (mLookupKey == null ? 0 : mLookupKey.hashCode());
    }

    @Override
    public String toString() {
        return "id: " + mContactId + ", lookupKey: " + mLookupKey;
    }
}
