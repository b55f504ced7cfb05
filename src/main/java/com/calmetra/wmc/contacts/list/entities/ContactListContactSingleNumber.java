/*
 * Holds a contact list row of type CONTACT_SINGLE_NUMBER that pairs a contact's id and names with
 * one PhoneNumber. Equality and hashing extend the contact-id rules of ContactListContact with the
 * number, so the same contact can give several distinct rows, one per number.
 */
package com.calmetra.wmc.contacts.list.entities;

import com.calmetra.wmc.contacts.entities.BaseContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

/**
 * Contact list contact single number item
 *
 */

public class ContactListContactSingleNumber extends ContactListContact {
    private PhoneNumber mNumber;

    /**
     * Constructor
     *
     * @param contactId     Contact identifier
     * @param firstName     First name
     * @param surname       Surname
     * @param number        Phone number
     */
    public ContactListContactSingleNumber(long contactId, String firstName, String surname, PhoneNumber number) {
        super(ContactItemType.CONTACT_SINGLE_NUMBER, contactId, firstName, surname);
        mNumber = number;
    }

    /**
     * Constructor
     *
     * @param contact   Base contact
     * @param number    Phone number
     */
    public ContactListContactSingleNumber(BaseContact contact, PhoneNumber number) {
        this(contact.getId(), contact.getFirstName(), contact.getSurname(), number);
    }

    /**
     * Get number
     *
     * @return Number
     */
    public PhoneNumber getNumber() {
        return mNumber;
    }

    @Override
    public String toString() {
        // Shows only the number, not the names the base class prints; String.valueOf gives "null"
        // when no number was set.
        return String.valueOf(mNumber);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Example: contact id 5 gives a base hash of 36, so a null number yields 1116, and any
        // other number adds its own hash to 1116.
        result = prime * result + ((mNumber == null) ? 0 : mNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base check already rejects null, other classes and different contact ids, so only
        // the numbers remain to compare, with null equal only to null.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactListContactSingleNumber other = (ContactListContactSingleNumber) obj;
        if (mNumber == null) {
            if (other.mNumber != null)
                return false;
        } else if (!mNumber.equals(other.mNumber))
            return false;
        return true;
    }
}
