package com.calmetra.wmc.contacts.profile.ui;

import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.ContactDetailRingtone;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

/**
 * One row of the contact profile detail list: a type, a label, and optionally a contact point or a
 * ringtone.
 */
public class ContactProfileDetail {

    /** The contact detail item type */
    private DetailType mType;
    /** The contact detail label */
    private String mLabel;
    /** The contact point data */
    private IContactPoint mContactPoint;
    /** The contact detail ringtone */
    private ContactDetailRingtone mRingtoneDetail;

    /**
     * Enumeration containing the different types of contact detail items that are available
     */
    public static enum DetailType {
        /** Represents a contact detail header item */
        HEADER,
        /** Represents a contact detail data item */
        DATA,
        /** Represents a contact detail ringtone item */
        RINGTONE
    }

    /**
     * Constructor
     *
     * @param type the type of contact detail item
     * @param label the label of the contact detail entry
     * @param contactPoint the contact point data
     */
    private ContactProfileDetail(DetailType type, String label, IContactPoint contactPoint) {
        mType = type;
        // A null label is stored as empty, so getLabel never returns null.
        mLabel = label == null ? "" : label;
        mContactPoint = contactPoint;
    }

    /**
     * Creates a contact detail of the data type
     *
     * @param label the label of the contact detail entry
     * @param contactPoint the contact point data
     * @return contact detail
     */
    public static ContactProfileDetail newData(String label, IContactPoint contactPoint) {
        return new ContactProfileDetail(DetailType.DATA, label, contactPoint);
    }

    /**
     * Creates a contact detail of the ringtone type
     *
     * @param label the label of the contact detail entry
     * @param ringtone the ringtone
     * @return contact detail
     */
    public static ContactProfileDetail newRingtone(String label, ContactDetailRingtone ringtone) {
        ContactProfileDetail detail = new ContactProfileDetail(DetailType.RINGTONE, label, null);
        detail.mRingtoneDetail = ringtone;
        return detail;
    }

    /**
     * @return the type
     */
    public DetailType getType() {
        return mType;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * @return the contact point data
     */
    public IContactPoint getContactPoint() {
        return mContactPoint;
    }

    /**
     * @return true if the contact detail is an email, false otherwise
     */
    public boolean isEmail() {
        return mContactPoint instanceof Email;
    }

    /**
     * @return true if the contact detail is a phone number, false otherwise
     */
    public boolean isPhoneNumber() {
        return mContactPoint instanceof PhoneNumber;
    }

    /**
     * @return the ringtone details
     */
    public ContactDetailRingtone getRingtoneDetail() {
        return mRingtoneDetail;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return this == null;
        } else if (this == obj) {
            return true;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        ContactProfileDetail other = (ContactProfileDetail) obj;
        // Equality uses only the type and the contact point. Label and ringtone are ignored, so
        // the same number under two labels counts as equal.
        if (getType() != other.getType()) {
            return false;
        } else if (getContactPoint() == null ? other.getContactPoint() != null : !getContactPoint()
                .equals(other.getContactPoint())) {
            return false;
        }
        return true;
    }

    public CapabilityService getCapabilityService() {
        // Anything that is not an email maps to CS_CALL. That includes phone numbers and details
        // with no contact point.
        if (isEmail()) {
            return CapabilityService.EMAIL;
        }
        return CapabilityService.CS_CALL;
    }

}
