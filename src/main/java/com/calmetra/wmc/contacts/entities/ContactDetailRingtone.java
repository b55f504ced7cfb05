/*
 * Pairs a ringtone name with its kind, NOTIFICATIONS or RINGTONE; the constructor sets both and no
 * setter changes them.
 */
package com.calmetra.wmc.contacts.entities;

/**
 * This class represents a contact ringtone.
 *
 */
public class ContactDetailRingtone {

    private TypeRingtone mType;
    private String mRingtoneName;

    /**
     * Either argument may be null; it is stored as given, without checks.
     */
    public ContactDetailRingtone(TypeRingtone type, String ringtoneName) {
        mType = type;
        mRingtoneName = ringtoneName;
    }

    public String getRingtoneName() {
        return this.mRingtoneName;
    }

    public TypeRingtone getRingtoneType() {
        return this.mType;
    }

    public enum TypeRingtone {
        NOTIFICATIONS, RINGTONE
    }
}
