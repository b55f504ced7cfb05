package com.calmetra.wmc.contacts.sync.entities;

import android.support.v4.util.LongSparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * The Raw Contact List representation
 */
public class RawContactList extends LongSparseArray<RawContact> {

    /**
     * Add a Raw Contact
     * 
     * @param id The Raw Contact Id
     */
    public void add(long id) {
        if (get(id) == null) {
            put(id, new RawContact(id));
        }
    }

    /**
     * Add a Raw Contact
     * 
     * @param index The key in the list
     * @param id The Raw Contact Id
     * @param number The Phone number
     */
    public void add(long index, long id, String number) {
        // The key and the id may differ. If an entry already sits at index, the id argument is
        // ignored and the number goes to that existing contact.
        if (get(index) == null) {
            put(index, new RawContact(id));
        }
        get(index).addNumber(number);
    }

    /**
     * Add a Number to the Raw Contact specified by argument
     * 
     * @param id The RawContact Id
     * @param number Phone number
     */
    public void add(long id, String number) {
        // Creates the contact on first use, keyed by its own id.
        if (get(id) == null) {
            put(id, new RawContact(id));
        }
        get(id).addNumber(number);
    }

    /**
     * Get all numbers of a Raw Contact
     * 
     * @param id The Raw Contact ID
     * @return The Phone numbers
     */
    public Set<String> getNumbers(long id) {
        // For an unknown id this returns a fresh set that is not stored, so adding to it changes
        // nothing.
        return (get(id) != null ? get(id).getNumbers() : new HashSet<String>());
    }

    /**
     * Checks if has the Key specified by argument
     * 
     * @param id The key
     * @return True if has, false otherwise
     */
    public boolean containsKey(long id) {
        // Relies on get returning null, so a key mapped to a null value counts as absent.
        return (get(id) != null ? true : false);
    }

    /**
     * Checks if is empty
     * 
     * @return True if is empty, false otherwise
     */
    public boolean isEmpty() {
        return size() == 0;
    }

}
