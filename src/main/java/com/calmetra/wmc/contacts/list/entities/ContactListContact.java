package com.calmetra.wmc.contacts.list.entities;

import com.calmetra.wmc.contacts.entities.BaseContact;

/**
 * Contact list contact item
 *
 */

public class ContactListContact extends BaseContactListItem {
    /**
     * This id is the item's whole identity: equals and hashCode use it and ignore the names.
     */
    private long mContactId;
    private String mFirstName;
    private String mSurname;

    /**
     * Constructor
     *
     * @param type Type of contact item
     * @param id Contact identifier
     * @param firstName First name
     * @param surname Surname
     */
    protected ContactListContact(ContactItemType type, long id, String firstName, String surname) {
        // Protected so subclasses can supply their own item type; the public constructors always
        // use CONTACT.
        super(type);
        mContactId = id;
        mFirstName = firstName;
        mSurname = surname;
    }

    /**
     * Constructor
     *
     * @param id Contact identifier
     * @param firstName First name
     * @param surname Surname
     */
    public ContactListContact(long id, String firstName, String surname) {
        super(ContactItemType.CONTACT);
        mContactId = id;
        mFirstName = firstName;
        mSurname = surname;
    }

    /**
     * Id and names are read from the contact once, when the item is built.
     */
    public ContactListContact(BaseContact contact) {
        this(contact.getId(), contact.getFirstName(), contact.getSurname());
    }

    /**
     * Get contact identifier
     *
     * @return Contact identifier
     */
    public long getContactId() {
        return mContactId;
    }

    /**
     * Get first name
     *
     * @return First name
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Get surname
     *
     * @return Surname
     */
    public String getSurname() {
        return mSurname;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int. For example, id 0x100000001 has low and high halves
        // both 1, giving 1 ^ 1 = 0 and a hash of 31.
        result = prime * result + (int) (mContactId ^ (mContactId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses the class, not instanceof, so a subclass item never equals a plain CONTACT item
        // with the same id, and equals stays symmetric.
        if (getClass() != obj.getClass())
            return false;
        ContactListContact other = (ContactListContact) obj;
        if (mContactId != other.mContactId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ContactListContact [mContactId=" + mContactId + ", mFirstName=" + mFirstName
                + ", mSurname=" + mSurname + "]";
    }
}
