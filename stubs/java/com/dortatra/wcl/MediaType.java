package com.dortatra.wcl;

import java.io.Serializable;

/**
 * Engine stand-in: a MIME media type (major/minor type, e.g. text/plain) with its optional
 * parameters after ';' (the subtype).
 */
public class MediaType implements Serializable {

    private String mMajortype = "";
    private String mMinortype = "";
    private String mSubtype = "";

    public MediaType() {
    }

    /** Parses "major/minor[;params]". */
    public MediaType(String mime) {
        if (mime != null) {
            String type = mime;
            int semi = mime.indexOf(';');
            if (semi >= 0) {
                type = mime.substring(0, semi);
                mSubtype = mime.substring(semi + 1).trim();
            }
            int slash = type.indexOf('/');
            if (slash >= 0) {
                mMajortype = type.substring(0, slash).trim();
                mMinortype = type.substring(slash + 1).trim();
            } else {
                mMajortype = type.trim();
            }
        }
    }

    public String getMajortype() {
        return mMajortype;
    }

    public void setMajortype(String majortype) {
        mMajortype = majortype == null ? "" : majortype;
    }

    public String getMinortype() {
        return mMinortype;
    }

    public void setMinortype(String minortype) {
        mMinortype = minortype == null ? "" : minortype;
    }

    public String getSubtype() {
        return mSubtype;
    }

    public void setSubtype(String subtype) {
        mSubtype = subtype == null ? "" : subtype;
    }

    @Override
    public String toString() {
        return mMajortype + "/" + mMinortype + (mSubtype.isEmpty() ? "" : ";" + mSubtype);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaType && toString().equalsIgnoreCase(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().toLowerCase().hashCode();
    }
}
