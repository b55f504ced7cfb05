package wit.com.google.android.mms.pdu;

/**
 * Stand-in for the MMS PDU library (not served by any registry): m-send-req, an MMS to send.
 */
public class SendReq extends MultimediaMessagePdu {

    public SendReq() {
        setMessageType(PduHeaders.MESSAGE_TYPE_SEND_REQ);
    }

    SendReq(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public byte[] getContentType() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_TYPE);
    }

    public void setContentType(byte[] value) {
        mPduHeaders.set(PduHeaders.CONTENT_TYPE, value);
    }

    public byte[] getMessageClass() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
    }

    public void setMessageClass(byte[] value) {
        mPduHeaders.set(PduHeaders.MESSAGE_CLASS, value);
    }
}
