package com.calmetra.wmc.contacts.sync.entities;

import java.util.HashSet;
import java.util.Set;

/**
 * The Raw Contact representation
 */
public class RawContact {

    // @formatter:off
    /** The Raw Contact Id */
    private long mId = -1; 
    /** The Raw Contact Numbers */
    private Set<String> mNumbers; 
    // @formatter:on

    /**
     * Constructor
     */
    public RawContact() {
        // Initialize the numbers list.
        mNumbers = new HashSet<String>();
    }

    /**
     * Constructor
     * 
     * @param id The Raw Contact Id
     */
    public RawContact(long id) {
        // An id of -1 makes exists() return false.
        mId = id;
        // Initialize the numbers list
        mNumbers = new HashSet<String>();
    }

    /**
     * Get the Raw Contact Id
     * 
     * @return The raw contact id
     */
    public long getId() {
        return mId;
    }

    /**
     * Get the Numbers
     * 
     * @return The numbers
     */
    public Set<String> getNumbers() {
        // Returns the live set, so changes made through it alter this contact.
        return mNumbers;
    }

    /**
     * Get the Numbers as a Array
     * 
     * @return The numbers
     */
    public String[] getNumbersAsArray() {
        // Returns a copy, so edits to the array do not reach the contact.
        return mNumbers.toArray(new String[mNumbers.size()]);
    }

    /**
     * Add a New Number
     * 
     * @param number The number to add
     */
    public void addNumber(String number) {
        mNumbers.add(number);
    }

    /**
     * Checks if has the number specified by argument
     * 
     * @param number The number
     * @return True if has the given number, false otherwise
     */
    public boolean hasNumber(String number) {
        return mNumbers.contains(number);
    }

    /**
     * Get the Numbers Size
     * 
     * @return The numbers Size
     */
    public int getNumbersCount() {
        return mNumbers.size();
    }

    /**
     * Checks if has any number
     * 
     * @return True if has numbers, false otherwise
     */
    public boolean hasNumbers() {
        return !mNumbers.isEmpty();
    }

    /**
     * Checks if the raw contact has an id set
     * 
     * @return True if the id is set, false otherwise
     */
    public boolean exists() {
        // -1 marks a contact with no id. It is the default when no id is given.
        return mId != -1;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int. Numbers are ignored, matching equals.
        result = prime * result + (int) (mId ^ (mId >>> 32));
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RawContact other = (RawContact) obj;
        // Equality is by id alone. Two contacts that both lack an id (-1) are equal, whatever
        // numbers they hold.
        if (mId != other.mId)
            return false;
        return true;
    }

}
