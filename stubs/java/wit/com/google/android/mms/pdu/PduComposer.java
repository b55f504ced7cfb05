/*
 * Composes any PDU with a nonzero message type and ignores the context, taking part bytes only
 * from PduPart.getData; the library reads part data through the context's content resolver and
 * composes only some message types, giving null for the rest.
 */
package wit.com.google.android.mms.pdu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the MMS PDU library (not served by any registry): encodes a PDU in the OMA MMS
 * encapsulation (WSP) binary form that {@link PduParser} reads: the message type, transaction id
 * and version first, then the other headers, the content type last, then a multipart body.
 */
public class PduComposer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final GenericPdu mPdu;

    public PduComposer(Context context, GenericPdu pdu) {
        mPdu = pdu;
    }

    /** The encoded PDU, or null for a PDU without a message type. */
    public byte[] make() {
        PduHeaders headers = mPdu.getPduHeaders();
        int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        if (type == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(PduHeaders.MESSAGE_TYPE);
        out.write(type);
        byte[] transaction = headers.getTextString(PduHeaders.TRANSACTION_ID);
        if (transaction != null) {
            out.write(PduHeaders.TRANSACTION_ID);
            writeText(out, transaction);
        }
        out.write(PduHeaders.MMS_VERSION);
        out.write(0x80 | (headers.getOctet(PduHeaders.MMS_VERSION) != 0 ? headers.getOctet(PduHeaders.MMS_VERSION) : PduHeaders.CURRENT_MMS_VERSION));
        long date = headers.getLongInteger(PduHeaders.DATE);
        if (date >= 0) {
            out.write(PduHeaders.DATE);
            writeLong(out, date);
        }
        EncodedStringValue from = headers.getEncodedStringValue(PduHeaders.FROM);
        out.write(PduHeaders.FROM);
        if (from != null) {
            ByteArrayOutputStream address = new ByteArrayOutputStream();
            address.write(0x80);
            writeText(address, from.getTextString());
            writeValueLength(out, address.size());
            out.write(address.toByteArray(), 0, address.size());
        } else {
            out.write(1);
            out.write(0x81);
        }
        EncodedStringValue[] to = headers.getEncodedStringValues(PduHeaders.TO);
        if (to != null) {
            for (EncodedStringValue value : to) {
                out.write(PduHeaders.TO);
                writeText(out, value.getTextString());
            }
        }
        EncodedStringValue subject = headers.getEncodedStringValue(PduHeaders.SUBJECT);
        if (subject != null) {
            out.write(PduHeaders.SUBJECT);
            writeText(out, subject.getTextString());
        }
        byte[] messageClass = headers.getTextString(PduHeaders.MESSAGE_CLASS);
        if (messageClass != null) {
            out.write(PduHeaders.MESSAGE_CLASS);
            writeText(out, messageClass);
        }
        byte[] messageId = headers.getTextString(PduHeaders.MESSAGE_ID);
        if (messageId != null) {
            out.write(PduHeaders.MESSAGE_ID);
            writeText(out, messageId);
        }
        int status = headers.getOctet(PduHeaders.RESPONSE_STATUS);
        if (status != 0) {
            out.write(PduHeaders.RESPONSE_STATUS);
            out.write(status);
        }
        byte[] location = headers.getTextString(PduHeaders.CONTENT_LOCATION);
        if (location != null) {
            out.write(PduHeaders.CONTENT_LOCATION);
            writeText(out, location);
        }
        long size = headers.getLongInteger(PduHeaders.MESSAGE_SIZE);
        if (size >= 0) {
            out.write(PduHeaders.MESSAGE_SIZE);
            writeLong(out, size);
        }
        if (mPdu instanceof MultimediaMessagePdu && ((MultimediaMessagePdu) mPdu).getBody() != null) {
            byte[] contentType = headers.getTextString(PduHeaders.CONTENT_TYPE);
            out.write(PduHeaders.CONTENT_TYPE);
            writeText(out, contentType != null ? contentType : "application/vnd.wap.multipart.mixed".getBytes(UTF8));
            writeBody(out, ((MultimediaMessagePdu) mPdu).getBody());
        }
        return out.toByteArray();
    }

    private static void writeBody(ByteArrayOutputStream out, PduBody body) {
        writeUintvar(out, body.getPartsNum());
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            ByteArrayOutputStream headers = new ByteArrayOutputStream();
            byte[] type = part.getContentType() != null ? part.getContentType() : "application/octet-stream".getBytes(UTF8);
            if (part.getName() != null) {
                ByteArrayOutputStream typed = new ByteArrayOutputStream();
                writeText(typed, type);
                typed.write(0x85);
                writeText(typed, part.getName());
                writeValueLength(headers, typed.size());
                headers.write(typed.toByteArray(), 0, typed.size());
            } else {
                writeText(headers, type);
            }
            if (part.getContentId() != null) {
                headers.write(0xC0);
                headers.write('"');
                writeText(headers, part.getContentId());
            }
            if (part.getContentLocation() != null) {
                headers.write(0x8E);
                writeText(headers, part.getContentLocation());
            }
            byte[] data = part.getData() != null ? part.getData() : new byte[0];
            writeUintvar(out, headers.size());
            writeUintvar(out, data.length);
            out.write(headers.toByteArray(), 0, headers.size());
            out.write(data, 0, data.length);
        }
    }

    static void writeText(ByteArrayOutputStream out, byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
            out.write(0x7F);
        }
        out.write(text, 0, text.length);
        out.write(0);
    }

    static void writeLong(ByteArrayOutputStream out, long value) {
        int length = 0;
        for (long rest = value; rest != 0 && length < 8; rest >>>= 8) {
            length++;
        }
        length = Math.max(length, 1);
        out.write(length);
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    static void writeValueLength(ByteArrayOutputStream out, int length) {
        if (length < 31) {
            out.write(length);
        } else {
            out.write(31);
            writeUintvar(out, length);
        }
    }

    static void writeUintvar(ByteArrayOutputStream out, long value) {
        int groups = 1;
        for (long rest = value >>> 7; rest != 0; rest >>>= 7) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int bits = (int) (value >>> (7 * i)) & 0x7F;
            out.write(i > 0 ? bits | 0x80 : bits);
        }
    }
}
