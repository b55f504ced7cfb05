package wit.com.google.android.mms.pdu;

/**
 * Stand-in for the MMS PDU library (not served by any registry): a PDU with its headers.
 */
public class GenericPdu {

    PduHeaders mPduHeaders;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
        // Sets the MMS version on every new PDU; the library's base constructor leaves the headers
        // empty, and its subclasses set the version themselves.
        mPduHeaders.set(PduHeaders.MMS_VERSION, PduHeaders.CURRENT_MMS_VERSION);
    }

    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    public PduHeaders getPduHeaders() {
        return mPduHeaders;
    }

    public int getMessageType() {
        return mPduHeaders.getOctet(PduHeaders.MESSAGE_TYPE);
    }

    public void setMessageType(int value) {
        mPduHeaders.set(PduHeaders.MESSAGE_TYPE, value);
    }

    public int getMmsVersion() {
        return mPduHeaders.getOctet(PduHeaders.MMS_VERSION);
    }

    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(PduHeaders.FROM);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.set(PduHeaders.FROM, value);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.set(PduHeaders.TRANSACTION_ID, value);
    }
}
