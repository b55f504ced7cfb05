/*
 * Values sit in a map keyed by field code; getters give 0, -1 or null for a missing field, as in
 * the library, but set takes any value unchecked and removes the field on null, unlike the
 * library's checked typed setters.
 */
package wit.com.google.android.mms.pdu;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MMS PDU library (not served by any registry): the header fields of a PDU
 * (OMA MMS encapsulation field codes) and their values.
 */
public class PduHeaders {

    // field codes
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;

    // message types
    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND = 0x85;
    public static final int MESSAGE_TYPE_READ_REC_IND = 0x87;

    public static final int RESPONSE_STATUS_OK = 0x80;
    public static final int RESPONSE_STATUS_ERROR_UNSPECIFIED = 0x81;

    public static final int CURRENT_MMS_VERSION = 0x12;

    private final Map<Integer, Object> mValues = new HashMap<>();

    public Object get(int field) {
        return mValues.get(field);
    }

    public void set(int field, Object value) {
        if (value == null) {
            mValues.remove(field);
        } else {
            mValues.put(field, value);
        }
    }

    public int getOctet(int field) {
        Object value = mValues.get(field);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public long getLongInteger(int field) {
        Object value = mValues.get(field);
        return value instanceof Long ? (Long) value : -1;
    }

    public byte[] getTextString(int field) {
        Object value = mValues.get(field);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        Object value = mValues.get(field);
        return value instanceof EncodedStringValue ? (EncodedStringValue) value : null;
    }

    public EncodedStringValue[] getEncodedStringValues(int field) {
        Object value = mValues.get(field);
        return value instanceof EncodedStringValue[] ? (EncodedStringValue[]) value : null;
    }
}
