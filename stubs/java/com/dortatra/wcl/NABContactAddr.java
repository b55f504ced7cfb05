package com.dortatra.wcl;

/** Engine stand-in: a phone number or email address of a network address book contact. */
public class NABContactAddr {

    private final String mValue;
    private final int mType;
    private final String mLabel;

    public NABContactAddr(String value, int type, String label) {
        mValue = value;
        mType = type;
        mLabel = label;
    }

    public String getValue() {
        return mValue;
    }

    public int getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
