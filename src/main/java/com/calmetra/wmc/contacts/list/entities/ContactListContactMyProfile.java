package com.calmetra.wmc.contacts.list.entities;

/**
 * Contact list contact my profile item
 *
 */

public class ContactListContactMyProfile extends ContactListContact {

    /**
     * Constructor
     *
     * @param firstName First name
     * @param surname Surname
     */
    public ContactListContactMyProfile(String firstName, String surname) {
        // Uses the fixed id -1, so any two profile items are equal whatever their names.
        super(ContactItemType.MY_PROFILE, -1, firstName, surname);
    }
}
