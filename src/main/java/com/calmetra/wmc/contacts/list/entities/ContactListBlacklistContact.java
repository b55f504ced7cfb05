package com.calmetra.wmc.contacts.list.entities;

import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.VolatileContact;

/**
 * Contact list blacklist contact item
 *
 */

public class ContactListBlacklistContact extends ContactListContact {
    private String mNumber;
    private boolean mIsVolatile = false;

    /**
     * Constructor
     *
     * @param contact Contact
     */
    public ContactListBlacklistContact(Contact contact) {
        super(ContactItemType.BLACKLIST_CONTACT, contact.getId(), contact.getFirstName(), contact.getSurname());

        // Check if contact is volatile and if true, then get number
        mIsVolatile = (contact instanceof VolatileContact);
        // Only a volatile contact keeps a number. Any other contact, or a volatile one with no
        // numbers, leaves mNumber null. When there are several numbers, only the first is kept.
        if (mIsVolatile && contact.getNumbersCount() > 0) {
            mNumber = contact.getNumbers().get(0).getValue();
        }
    }

    /**
     * Get number
     *
     * @return Number or NULL if contact is not volatile
     */
    public String getNumber() {
        return mNumber;
    }

    /**
     * Check if item is related to a volatile contact
     *
     * @return Flag indicating whether item is related to volatile contact or not
     */
    public boolean isVolatile() {
        return mIsVolatile;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        // Builds on the parent's id-only hash, so two items with the same contact id but different
        // numbers usually hash apart.
        int result = super.hashCode();
        result = prime * result + ((mNumber == null) ? 0 : mNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The parent already rejects null, a different class and a different contact id, so only
        // the number is left to compare here.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactListBlacklistContact other = (ContactListBlacklistContact) obj;
        if (mNumber == null) {
            if (other.mNumber != null)
                return false;
        } else if (!mNumber.equals(other.mNumber))
            return false;
        return true;
    }
}
