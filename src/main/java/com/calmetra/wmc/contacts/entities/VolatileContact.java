package com.calmetra.wmc.contacts.entities;

/**
 * A contact that is not in the address book, known only by its number.
 */
public class VolatileContact extends Contact {

    public VolatileContact() {
        super();
    }

    public VolatileContact(PhoneNumber number) {
        super();
        addNumber(number);
        setNames(null);
    }

    public VolatileContact(PhoneNumber number, String firstName, String surname) {
        super();
        addNumber(number);
        mFirstName = firstName;
        mSurname = surname;
        setDisplayName();
    }
}
