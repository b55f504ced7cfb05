package wit.com.google.android.mms.pdu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the MMS PDU library (not served by any registry): the parts of an MMS body, found
 * by position, content id, content location, name or file name.
 */
public class PduBody {

    private final List<PduPart> mParts = new ArrayList<>();

    public boolean addPart(PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        return mParts.add(part);
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    public PduPart getPartByContentId(String cid) {
        if (cid == null) {
            return null;
        }
        // Returns the first part whose id matches with or without angle brackets; the library
        // looks the id up exactly in a map, where a later duplicate replaces an earlier one.
        for (PduPart part : mParts) {
            String id = text(part.getContentId());
            if (id != null && (id.equals(cid) || id.equals("<" + cid + ">") || ("<" + id + ">").equals(cid))) {
                return part;
            }
        }
        return null;
    }

    public PduPart getPartByContentLocation(String location) {
        for (PduPart part : mParts) {
            if (location != null && location.equals(text(part.getContentLocation()))) {
                return part;
            }
        }
        return null;
    }

    public PduPart getPartByName(String name) {
        for (PduPart part : mParts) {
            if (name != null && name.equals(text(part.getName()))) {
                return part;
            }
        }
        return null;
    }

    public PduPart getPartByFileName(String filename) {
        for (PduPart part : mParts) {
            if (filename != null && filename.equals(text(part.getFilename()))) {
                return part;
            }
        }
        return null;
    }

    private static String text(byte[] value) {
        return value != null ? new String(value) : null;
    }

    @Override
    public String toString() {
        return "PduBody" + Arrays.toString(mParts.toArray());
    }
}
