/*
 * Reads through one cursor over the bytes; a read past the end throws, which parse turns into
 * null, and mandatory headers go unchecked, unlike the library, which gives null when one is
 * missing.
 */
package wit.com.google.android.mms.pdu;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the MMS PDU library (not served by any registry): parses a PDU in the OMA MMS
 * encapsulation (WSP) binary form: the headers (short-integer field codes), then, for a message
 * with a body, the multipart body (parts with their content type, name, content id and content
 * location). Header fields it does not know are skipped.
 */
public class PduParser {

    private final byte[] mData;
    private int mPos;

    public PduParser(byte[] pduDataStream) {
        mData = pduDataStream != null ? pduDataStream : new byte[0];
    }

    /** The PDU, or null when the data is not a PDU this parser knows. */
    public GenericPdu parse() {
        try {
            PduHeaders headers = new PduHeaders();
            boolean hasBody = parseHeaders(headers);
            PduBody body = hasBody ? parseBody() : null;
            // Only these four message types become PDUs; the library also builds PDUs for other
            // types, such as acknowledge, notify-response and read-report indications, where this
            // gives null.
            switch (headers.getOctet(PduHeaders.MESSAGE_TYPE)) {
                case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                    return new SendReq(headers, body);
                case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                    return new SendConf(headers);
                case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                    return new NotificationInd(headers);
                case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                    return new RetrieveConf(headers, body);
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Reads the headers; true when a content type (and so a body) follows. */
    private boolean parseHeaders(PduHeaders headers) {
        while (mPos < mData.length) {
            int field = next();
            switch (field) {
                case PduHeaders.MESSAGE_TYPE:
                case PduHeaders.RESPONSE_STATUS:
                    headers.set(field, next());
                    break;
                case PduHeaders.MMS_VERSION:
                    headers.set(field, next() & 0x7F);
                    break;
                case PduHeaders.DATE:
                case PduHeaders.MESSAGE_SIZE:
                    headers.set(field, readLong());
                    break;
                case PduHeaders.TRANSACTION_ID:
                case PduHeaders.MESSAGE_ID:
                case PduHeaders.MESSAGE_CLASS:
                case PduHeaders.CONTENT_LOCATION:
                    // Any message-class token is read as personal; the library maps each of its
                    // class tokens to its own name.
                    if (field == PduHeaders.MESSAGE_CLASS && peek() >= 0x80) {
                        headers.set(field, ("personal").getBytes());
                        next();
                    } else {
                        headers.set(field, readText());
                    }
                    break;
                case PduHeaders.SUBJECT:
                    headers.set(field, readEncodedString());
                    break;
                case PduHeaders.TO: {
                    EncodedStringValue[] old = headers.getEncodedStringValues(field);
                    EncodedStringValue[] values = new EncodedStringValue[old == null ? 1 : old.length + 1];
                    if (old != null) {
                        System.arraycopy(old, 0, values, 0, old.length);
                    }
                    values[values.length - 1] = readEncodedString();
                    headers.set(field, values);
                    break;
                }
                case PduHeaders.FROM: {
                    int length = readValueLength();
                    int end = mPos + length;
                    if (next() == 0x80) {
                        headers.set(field, readEncodedString());
                    }
                    mPos = end;
                    break;
                }
                case PduHeaders.CONTENT_TYPE:
                    headers.set(field, readContentType(null));
                    return true;
                default:
                    skipValue();
                    break;
            }
        }
        return false;
    }

    private PduBody parseBody() {
        PduBody body = new PduBody();
        long count = readUintvar();
        for (long i = 0; i < count; i++) {
            int headersLength = (int) readUintvar();
            int dataLength = (int) readUintvar();
            int headersEnd = mPos + headersLength;
            PduPart part = new PduPart();
            part.setContentType(readContentType(part));
            while (mPos < headersEnd) {
                int header = next();
                if (header == 0xC0) {
                    if (peek() == '"') {
                        next();
                    }
                    part.setContentId(readText());
                } else if (header == 0x8E) {
                    part.setContentLocation(readText());
                } else if (header == 0xAE) {
                    skipValue();
                } else {
                    skipValue();
                }
            }
            mPos = headersEnd;
            byte[] data = new byte[dataLength];
            System.arraycopy(mData, mPos, data, 0, dataLength);
            mPos += dataLength;
            part.setData(data);
            body.addPart(part);
        }
        return body;
    }

    /** A content type (a text, a well-known short integer, or the general form with parameters). */
    private byte[] readContentType(PduPart part) {
        int first = peek();
        if (first >= 0x80) {
            next();
            return wellKnown(first & 0x7F).getBytes();
        }
        if (first > 31) {
            return readText();
        }
        int length = readValueLength();
        int end = mPos + length;
        byte[] type;
        if (peek() >= 0x80) {
            type = wellKnown(next() & 0x7F).getBytes();
        } else {
            type = readText();
        }
        while (mPos < end) {
            int parameter = next();
            if (parameter == 0x85 || parameter == 0x97) {
                byte[] name = readText();
                if (part != null) {
                    part.setName(name);
                }
            } else if (parameter == 0x98 && part != null) {
                part.setFilename(readText());
            } else if (parameter == 0x81 && part != null) {
                part.setCharset(peek() >= 0x80 ? next() & 0x7F : (int) readLong());
            } else {
                skipValue();
            }
        }
        mPos = end;
        return type;
    }

    /**
     * Only these six well-known content types are known here; any other code gives
     * application/octet-stream, while the library looks codes up in its full well-known table.
     */
    private static String wellKnown(int code) {
        switch (code) {
            case 0x03:
                return "text/plain";
            case 0x1D:
                return "image/gif";
            case 0x1E:
                return "image/jpeg";
            case 0x20:
                return "image/png";
            case 0x23:
                return "application/vnd.wap.multipart.mixed";
            case 0x33:
                return "application/vnd.wap.multipart.related";
            default:
                return "application/octet-stream";
        }
    }

    private EncodedStringValue readEncodedString() {
        int first = peek();
        if (first < 31) {
            int length = readValueLength();
            int end = mPos + length;
            int charset = peek() >= 0x80 ? next() & 0x7F : (int) readLong();
            byte[] text = readText();
            mPos = end;
            return new EncodedStringValue(charset, text);
        }
        return new EncodedStringValue(readText());
    }

    private byte[] readText() {
        if (peek() == 0x7F) {
            next();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (mPos < mData.length && mData[mPos] != 0) {
            out.write(mData[mPos++]);
        }
        mPos++;
        return out.toByteArray();
    }

    private long readLong() {
        int length = next();
        if (length >= 0x80) {
            return length & 0x7F;
        }
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | next();
        }
        return value;
    }

    private int readValueLength() {
        int first = next();
        return first < 31 ? first : (int) readUintvar();
    }

    private long readUintvar() {
        long value = 0;
        int octet;
        do {
            octet = next();
            value = (value << 7) | (octet & 0x7F);
        } while ((octet & 0x80) != 0);
        return value;
    }

    private void skipValue() {
        int first = peek();
        if (first >= 0x80) {
            next();
        } else if (first < 31) {
            int length = readValueLength();
            mPos += length;
        } else {
            readText();
        }
    }

    private int peek() {
        if (mPos >= mData.length) {
            throw new IllegalStateException("truncated PDU");
        }
        return mData[mPos] & 0xFF;
    }

    private int next() {
        int value = peek();
        mPos++;
        return value;
    }
}
