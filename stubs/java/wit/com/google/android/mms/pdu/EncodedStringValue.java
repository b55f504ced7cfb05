package wit.com.google.android.mms.pdu;

import java.nio.charset.Charset;

/**
 * Stand-in for the MMS PDU library (not served by any registry): a header string value (an
 * address, a subject) with its character set (UTF-8, MIBenum 106).
 */
public class EncodedStringValue {

    public static final int UTF_8 = 106;

    private final int mCharacterSet;
    private final byte[] mData;

    public EncodedStringValue(String data) {
        this(UTF_8, data != null ? data.getBytes(Charset.forName("UTF-8")) : new byte[0]);
    }

    public EncodedStringValue(byte[] data) {
        this(UTF_8, data);
    }

    public EncodedStringValue(int charset, byte[] data) {
        mCharacterSet = charset;
        mData = data != null ? data.clone() : new byte[0];
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public byte[] getTextString() {
        return mData.clone();
    }

    public String getString() {
        return new String(mData, Charset.forName("UTF-8"));
    }

    @Override
    public String toString() {
        return getString();
    }
}
