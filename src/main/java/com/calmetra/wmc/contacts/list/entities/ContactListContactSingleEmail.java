/*
 * Holds a contact list row of type CONTACT_SINGLE_EMAIL that pairs a contact's id and names with
 * one Email. Equality and hashing build on the contact-id rules of ContactListContact and add the
 * email, so the same contact can give several distinct rows, one per email.
 */
package com.calmetra.wmc.contacts.list.entities;

import com.calmetra.wmc.contacts.entities.BaseContact;
import com.calmetra.wmc.contacts.entities.Email;

/**
 * Contact list contact single email item
 *
 */

public class ContactListContactSingleEmail extends ContactListContact {
    private Email mEmail;

    /**
     * Constructor
     *
     * @param contactId     Contact identifier
     * @param firstName     First name
     * @param surname       Surname
     * @param email         Email
     */
    public ContactListContactSingleEmail(long contactId, String firstName, String surname, Email email) {
        super(ContactItemType.CONTACT_SINGLE_EMAIL, contactId, firstName, surname);
        mEmail = email;
    }

    /**
     * Constructor
     *
     * @param contact   Base contact
     * @param email     Email
     */
    public ContactListContactSingleEmail(BaseContact contact, Email email) {
        this(contact.getId(), contact.getFirstName(), contact.getSurname(), email);
    }

    /**
     * Get email
     *
     * @return Email
     */
    public Email getEmail() {
        return mEmail;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Example: contact id 5 gives a base hash of 31 + 5 = 36, so a null email yields 31*36 =
        // 1116, and any other email adds its own hash to 1116.
        result = prime * result + ((mEmail == null) ? 0 : mEmail.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base check already rejects null, other classes and different contact ids; the email
        // is then compared, with null equal only to null.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactListContactSingleEmail other = (ContactListContactSingleEmail) obj;
        if (mEmail == null) {
            if (other.mEmail != null)
                return false;
        } else if (!mEmail.equals(other.mEmail))
            return false;
        return true;
    }
}
