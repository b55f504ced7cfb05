package com.calmetra.wmc.contacts.list.entities;

/**
 * Base contact list item
 *
 */

public class BaseContactListItem {
    /**
     * Types of items in the contacts list screen
     *
     */
    public enum ContactItemType {
        SEPARATOR, 		              // Section separator
        SEPARATOR_BLACKLIST,          // Section separator (blacklist)
        CONTACT,			          // Contact item
        CONTACT_SINGLE_NUMBER,        // Contact item with a single number
        CONTACT_SINGLE_EMAIL,         // Contact item with a single email
        BLACKLIST_CONTACT,            // Blacklist contact item
        MY_PROFILE,                   // My profile item
        ITEM_REF,                     // Item reference
        ITEM_SET_REF                  // Set reference
    }

    /**
     * Set once in the constructor and never changed; each subclass passes its own constant up.
     * Subclass equals methods compare the class rather than this field.
     */
    private ContactItemType mType;

    /**
     * Constructor
     *
     * @param type  Type of item
     */
    public BaseContactListItem(ContactItemType type) {
        mType = type;
    }

    /**
     * Get the contact item type
     *
     * @return Contact item type
     */
    public ContactItemType getType() {
        return mType;
    }
}
