/*
 * When no bytes are set, getData reads a file data URI itself and gives null if reading fails; the
 * library's getData gives only bytes set on the part.
 */
package wit.com.google.android.mms.pdu;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the MMS PDU library (not served by any registry): one part of an MMS body.
 */
public class PduPart {

    private byte[] mContentType;
    private byte[] mName;
    private byte[] mFilename;
    private byte[] mContentId;
    private byte[] mContentLocation;
    private int mCharset;
    private byte[] mContentDisposition;
    private byte[] mData;
    private Uri mDataUri;

    public byte[] getContentType() {
        return mContentType;
    }

    public void setContentType(byte[] value) {
        mContentType = value;
    }

    public byte[] getName() {
        return mName;
    }

    public void setName(byte[] value) {
        mName = value;
    }

    public byte[] getFilename() {
        return mFilename;
    }

    public void setFilename(byte[] value) {
        mFilename = value;
    }

    public byte[] getContentId() {
        return mContentId;
    }

    public void setContentId(byte[] value) {
        mContentId = value;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(byte[] value) {
        mContentLocation = value;
    }

    public int getCharset() {
        return mCharset;
    }

    public void setCharset(int charset) {
        mCharset = charset;
    }

    public byte[] getContentDisposition() {
        return mContentDisposition;
    }

    public void setContentDisposition(byte[] value) {
        mContentDisposition = value;
    }

    /** The part's bytes (read from its data URI, a file, when it was given as one). */
    public byte[] getData() {
        if (mData == null && mDataUri != null && "file".equals(mDataUri.getScheme())) {
            try {
                return Files.readAllBytes(new File(mDataUri.getPath()).toPath());
            } catch (IOException e) {
                return null;
            }
        }
        return mData;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public void setDataUri(Uri uri) {
        mDataUri = uri;
    }

    public void setData(byte[] data) {
        mData = data;
    }
}
