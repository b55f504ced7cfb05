package wit.com.google.android.mms.pdu;

/**
 * Stand-in for the MMS PDU library (not served by any registry): m-send-conf, the MMS centre's
 * answer to a send.
 */
public class SendConf extends GenericPdu {

    public SendConf() {
        setMessageType(PduHeaders.MESSAGE_TYPE_SEND_CONF);
    }

    SendConf(PduHeaders headers) {
        super(headers);
    }

    public int getResponseStatus() {
        return mPduHeaders.getOctet(PduHeaders.RESPONSE_STATUS);
    }

    public void setResponseStatus(int value) {
        mPduHeaders.set(PduHeaders.RESPONSE_STATUS, value);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.set(PduHeaders.MESSAGE_ID, value);
    }
}
