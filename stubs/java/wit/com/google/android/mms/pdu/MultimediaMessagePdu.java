package wit.com.google.android.mms.pdu;

/**
 * Stand-in for the MMS PDU library (not served by any registry): a PDU carrying a message
 * (recipients, subject, date, body).
 */
public class MultimediaMessagePdu extends GenericPdu {

    private PduBody mMessageBody;

    public MultimediaMessagePdu() {
    }

    MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mMessageBody = body;
    }

    public PduBody getBody() {
        return mMessageBody;
    }

    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.SUBJECT);
    }

    public void setSubject(EncodedStringValue value) {
        mPduHeaders.set(PduHeaders.SUBJECT, value);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.set(PduHeaders.TO, value);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(PduHeaders.DATE);
    }

    public void setDate(long value) {
        mPduHeaders.set(PduHeaders.DATE, value);
    }
}
