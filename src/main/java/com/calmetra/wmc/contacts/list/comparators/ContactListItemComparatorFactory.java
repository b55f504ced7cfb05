package com.calmetra.wmc.contacts.list.comparators;

import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.utils.Preferences;

import java.util.Comparator;

public class ContactListItemComparatorFactory {

    /**
     * Creates and return the proper Comparator based on the stored Contacts Sort Mode.
     * List type defaults to ANDROID_ALL
     *
     * @return comparator for Contact List Items, selected based on the stored Sort Mode
     */
    public static Comparator<BaseContactListItem> makeComparator() {
        // Uses the stored sort mode. ANDROID_ALL is not ANDROID_BLOCKED, so the comparator built
        // here never loads the blocked-contact id set.
        return makeComparator(Preferences.getContactsSortMode(), ContactValues.ContactsListFilter.ANDROID_ALL);
    }

    /**
     * Creates and return the proper Comparator based on the provided Contacts Sort Mode and List Type
     *
     * @param sort Contacts sort mode to use
     * @param type List type used by the comparator assigned (only for FIRST_NAME and SURNAME sort modes)
     * @return comparator for Contact List Items, selected based on the provided Sort Mode, or null for other modes
     */
    public static Comparator<BaseContactListItem> makeComparator(ContactValues.ContactsSortMode sort,
            ContactValues.ContactsListFilter type) {
        // Only FIRST_NAME and SURNAME get a comparator. A null sort mode throws here, because a
        // switch on an enum dereferences it.
        switch (sort) {
            case FIRST_NAME:
                return new ContactListItemFirstNameComparator(type);
            case SURNAME:
                return new ContactListItemSurnameComparator(type);
        }

        // Every other sort mode returns null, so callers must accept a null comparator.
        return null;
    }

}
