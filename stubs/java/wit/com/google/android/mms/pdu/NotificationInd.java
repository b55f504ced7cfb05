package wit.com.google.android.mms.pdu;

/**
 * Stand-in for the MMS PDU library (not served by any registry): m-notification-ind, an MMS
 * waiting to be fetched.
 */
public class NotificationInd extends GenericPdu {

    /**
     * Declares no exception, unlike the library's constructor, which declares
     * InvalidHeaderValueException from setting the message type.
     */
    public NotificationInd() {
        setMessageType(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
    }

    NotificationInd(PduHeaders headers) {
        super(headers);
    }

    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
    }

    public void setSubject(EncodedStringValue value) {
        mPduHeaders.set(PduHeaders.SUBJECT, value);
    }

    public byte[] getContentLocation() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_LOCATION);
    }

    public void setContentLocation(byte[] value) {
        mPduHeaders.set(PduHeaders.CONTENT_LOCATION, value);
    }

    public long getMessageSize() {
        return mPduHeaders.getLongInteger(PduHeaders.MESSAGE_SIZE);
    }

    public void setMessageSize(long value) {
        mPduHeaders.set(PduHeaders.MESSAGE_SIZE, value);
    }
}
