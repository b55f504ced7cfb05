package wit.com.google.android.mms.pdu;

/**
 * Stand-in for the MMS PDU library (not served by any registry): m-retrieve-conf, a received MMS.
 */
public class RetrieveConf extends MultimediaMessagePdu {

    public RetrieveConf() {
        setMessageType(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
    }

    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public byte[] getContentType() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_TYPE);
    }

    public void setContentType(byte[] value) {
        mPduHeaders.set(PduHeaders.CONTENT_TYPE, value);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.set(PduHeaders.MESSAGE_ID, value);
    }
}
