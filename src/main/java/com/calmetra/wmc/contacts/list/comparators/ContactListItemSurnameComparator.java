/*
 * Orders contact list items for the surname sort mode, with the same type-by-type dispatch as the
 * first-name mode. The key for a contact is its surname, or its first name when the surname is
 * empty. This key places contacts under letter separators and orders them in compareContacts, with
 * first name and then contact id as tie-breaks. Blacklist separators come first. Blocked contacts
 * sort ahead of the others according to a set of ids loaded once, and only for ANDROID_BLOCKED
 * lists. A blacklist contact's volatile flag marks it as blocked for every list type. Type pairs
 * that no branch handles compare as equal.
 */
package com.calmetra.wmc.contacts.list.comparators;

import android.text.TextUtils;

import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparator;
import com.calmetra.wmc.contacts.list.entities.ContactListSeparatorBlacklist;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Comparator between 2 Contact List Items, using the Contacts Lists surname Sort Mode
 */
public class ContactListItemSurnameComparator implements Comparator<BaseContactListItem> {

    /**
     * Set only in the constructor; decides whether blocked status orders two plain contacts.
     */
    private boolean mManageBlockedContacts = false;
    /**
     * Ids of blocked contacts. It stays empty unless the list type is ANDROID_BLOCKED, so
     * otherwise every lookup returns false.
     */
    private Set<Long> mBlockedContactIds = new HashSet<>();

    /**
     * Constructor
     *
     * @param type Contacts list type for which comparisons will be made
     */
    public ContactListItemSurnameComparator(ContactValues.ContactsListFilter type) {
        mManageBlockedContacts = type == ContactValues.ContactsListFilter.ANDROID_BLOCKED;
        if (mManageBlockedContacts) {
            // Loaded once at construction and never reloaded during compare.
            mBlockedContactIds = BlackListManager.getInstance().getBlockedContactIds();
        }
    }

    /**
     * The casts follow getType(), so an item's type must match its class. Any type pair without a
     * branch reaches the final return 0.
     */
    @Override
    public int compare(BaseContactListItem entity1, BaseContactListItem entity2) {
        // first item is a blacklist separator
        if (entity1.getType() == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST) {
            ContactListSeparatorBlacklist blacklistContact1 = (ContactListSeparatorBlacklist) entity1;
            if (entity2.getType() == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST) {
                // Between two blacklist separators the blocked-flag one comes first. If entity1 is
                // not blocked, the result is 1, which puts entity2 first.
                return blacklistContact1.isBlocked() ? -1 : 1;
            } else {
                if (entity2.getType() == BaseContactListItem.ContactItemType.SEPARATOR) {
                    // blacklist separators come before letter separators
                    return -1;
                } else {
                    if (entity2.getType() == BaseContactListItem.ContactItemType.CONTACT
                            || entity2.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER
                            || entity2.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL) {
                        ContactListContact entity2Contact = (ContactListContact) entity2;
                        // A blocked-flag separator comes before any contact. The other separator
                        // comes after blocked contacts and before unblocked ones, which places the
                        // blocked contacts between the two.
                        return blacklistContact1.isBlocked() ? -1 : (mBlockedContactIds.contains(entity2Contact.getContactId()) ? 1 : -1);
                    } else if (entity2.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT) {
                        ContactListBlacklistContact entity2Contact = (ContactListBlacklistContact) entity2;
                        // A blacklist contact counts as blocked if it is volatile or its id is in
                        // the set.
                        return blacklistContact1.isBlocked() ? -1 : ((entity2Contact.isVolatile() || mBlockedContactIds.contains(entity2Contact.getContactId())) ? 1 : -1);
                    }
                }
            }
            // first item is a start letter separator
        } else if (entity1.getType() == BaseContactListItem.ContactItemType.SEPARATOR) {
            ContactListSeparator separator1 = (ContactListSeparator) entity1;
            // Compared below with the first character of a contact's sort key, so it works as one
            // initial.
            String entity1Char = separator1.getText();

            if (entity2.getType() == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST) {
                // Letter separators always come after blacklist separators.
                return 1;
            } else if (entity1Char.equals("#")) {
                // # separator comes before any other non-blacklist item
                return -1;
            } else if (entity2.getType() == BaseContactListItem.ContactItemType.SEPARATOR) {
                ContactListSeparator separator2 = (ContactListSeparator) entity2;
                String entity2Char = separator2.getText();
                // Letter separators are ordered by the shared collator on their text alone.
                return ContactUtils.sCollator.compare(entity1Char, entity2Char);
            } else if (entity2.getType() == BaseContactListItem.ContactItemType.CONTACT
                    || entity2.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER
                    || entity2.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT
                    || entity2.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL) {
                ContactListContact entity2Contact = (ContactListContact) entity2;
                String entity2CompareString;
                // TextUtils.isEmpty is true for both null and "", so a contact with no surname is
                // filed under its first name. Example: "Ann" with no surname files under A next to
                // "Adams".
                if (TextUtils.isEmpty(entity2Contact.getSurname())) {
                    entity2CompareString = entity2Contact.getFirstName();
                } else {
                    entity2CompareString = entity2Contact.getSurname();
                }
                // The chosen key must be non-empty for substring(0, 1). Example: separator "S"
                // against "Tom Smith" compares "S" with "S", gets 0 and returns -1, so the header
                // goes above the contact.
                int result = ContactUtils.sCollator.compare(entity1Char, entity2CompareString.substring(0, 1));
                // separator comes before a contact with the same initial
                return result == 0 ? -1 : result;
            }
            // first item is a contact
        } else if (entity1.getType() == BaseContactListItem.ContactItemType.CONTACT
                || entity1.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER
                || entity1.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL) {
            ContactListContact entity1Contact = (ContactListContact) entity1;
            if (entity2.getType() == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST) {
                ContactListSeparatorBlacklist blacklistSeparator2 = (ContactListSeparatorBlacklist) entity2;
                // Mirror of the branch where the separator is first: a blocked-flag separator
                // comes before this contact, and the other separator comes after it only when the
                // contact is blocked.
                return blacklistSeparator2.isBlocked() ? 1 : (mBlockedContactIds.contains(entity1Contact.getContactId()) ? -1 : 1);

            } else if (entity2.getType() == BaseContactListItem.ContactItemType.SEPARATOR) {
                ContactListSeparator separator = (ContactListSeparator) entity2;
                String separatorString = separator.getText();
                if (separatorString.equals("#")) {
                    // # separator comes first
                    return 1;
                } else {
                    String entity1CompareString;
                    // Uses the same surname-or-first-name key as the branch where the separator is
                    // first, so both directions agree on which letter a contact sits under.
                    if (TextUtils.isEmpty(entity1Contact.getSurname())) {
                        entity1CompareString = entity1Contact.getFirstName();
                    } else {
                        entity1CompareString = entity1Contact.getSurname();
                    }
                    // separator comes before a contact with the same initial
                    int result = ContactUtils.sCollator.compare(entity1CompareString.substring(0, 1), separatorString);
                    // Equal initials return 1, so the contact goes after its letter header and
                    // matches the -1 from the other direction.
                    return result == 0 ? 1 : result;
                }
            } else if (entity2.getType() == BaseContactListItem.ContactItemType.CONTACT
                    || entity2.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER
                    || entity2.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL) {
                ContactListContact entity2Contact = (ContactListContact) entity2;
                // Two plain contacts are split by blocked status only in ANDROID_BLOCKED lists;
                // otherwise only compareContacts decides.
                if (mManageBlockedContacts) {
                    boolean isEntity1Blocked = mBlockedContactIds.contains(entity1Contact.getContactId());
                    boolean isEntity2Blocked = mBlockedContactIds.contains(entity2Contact.getContactId());
                    if (isEntity1Blocked != isEntity2Blocked) {
                        // The statuses differ here, and the blocked contact goes first.
                        return isEntity1Blocked && !isEntity2Blocked ? -1 : 1;
                    }
                }
                // Blocked status is the same for both, or is not checked at all, so the names
                // decide.
                return compareContacts(entity1Contact, entity2Contact);
            } else if (entity2.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT) {
                ContactListBlacklistContact entity2Contact = (ContactListBlacklistContact) entity2;
                boolean isEntity1Blocked = mBlockedContactIds.contains(entity1Contact.getContactId());
                // Unlike the pair of plain contacts, this check runs for every list type, and a
                // volatile blacklist contact counts as blocked.
                boolean isEntity2Blocked = entity2Contact.isVolatile() || mBlockedContactIds.contains(entity2Contact.getContactId());
                return isEntity1Blocked != isEntity2Blocked ?
                        (isEntity1Blocked && !isEntity2Blocked ? -1 : 1) :
                        compareContacts(entity1Contact, entity2Contact);
            }
            // first item is a blacklist contact
        } else if (entity1.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT) {
            ContactListBlacklistContact blacklistEntity1Contact = (ContactListBlacklistContact) entity1;
            if (entity2.getType() == BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST) {
                ContactListSeparatorBlacklist blacklistSeparator2 = (ContactListSeparatorBlacklist) entity2;
                // A blocked-flag separator comes before this blacklist contact. The other
                // separator comes after it if it is volatile or its id is blocked, and before it
                // otherwise.
                return blacklistSeparator2.isBlocked() ?
                        1 :
                        ((blacklistEntity1Contact.isVolatile() || mBlockedContactIds.contains(blacklistEntity1Contact.getContactId())) ? -1 : 1);
            } else if (entity2.getType() == BaseContactListItem.ContactItemType.SEPARATOR) {
                ContactListSeparator separator = (ContactListSeparator) entity2;
                String separatorString = separator.getText();
                if (separatorString.equals("#")) {
                    // # separator comes first
                    return 1;
                } else {
                    String entity1CompareString;
                    // The sort key falls back to the first name when the surname is null or empty,
                    // as for plain contacts.
                    if (TextUtils.isEmpty(blacklistEntity1Contact.getSurname())) {
                        entity1CompareString = blacklistEntity1Contact.getFirstName();
                    } else {
                        entity1CompareString = blacklistEntity1Contact.getSurname();
                    }
                    // separator comes before a contact with the same initial
                    int result = ContactUtils.sCollator.compare(entity1CompareString.substring(0, 1), separatorString);
                    // When the initials are equal, the blacklist contact is placed below the
                    // letter header.
                    return result == 0 ? 1 : result;
                }
            } else if (entity2.getType() == BaseContactListItem.ContactItemType.CONTACT
                    || entity2.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER
                    || entity2.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL) {
                ContactListContact contactEntity2Contact = (ContactListContact) entity2;
                // Blocked status is checked for every list type; a volatile blacklist contact is
                // always blocked.
                boolean isEntity1Blocked = blacklistEntity1Contact.isVolatile() || mBlockedContactIds.contains(blacklistEntity1Contact.getContactId());
                boolean isEntity2Blocked = mBlockedContactIds.contains(contactEntity2Contact.getContactId());
                if (isEntity1Blocked != isEntity2Blocked) {
                    return isEntity1Blocked && !isEntity2Blocked ? -1 : 1;
                }
                return compareContacts(blacklistEntity1Contact, contactEntity2Contact);
            } else if (entity2.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT) {
                ContactListBlacklistContact entity2Contact = (ContactListBlacklistContact) entity2;
                boolean isEntity1Blocked = blacklistEntity1Contact.isVolatile() || mBlockedContactIds.contains(blacklistEntity1Contact.getContactId());
                boolean isEntity2Blocked = entity2Contact.isVolatile() || mBlockedContactIds.contains(entity2Contact.getContactId());
                return isEntity1Blocked != isEntity2Blocked ?
                        (isEntity1Blocked && !isEntity2Blocked ? -1 : 1) :
                        compareContacts(blacklistEntity1Contact, entity2Contact);
            }
        }

        // Returned for type pairs that no branch handles, which are then treated as equal.
        return 0;
    }

    /**
     * Compares the surname-or-first-name keys with the shared collator, then the first names, then
     * the contact ids. Example: "Ann Lee" and "Bob Lee" tie on "Lee", and "Ann" then sorts first.
     */
    private int compareContacts(ContactListContact contact1, ContactListContact contact2) {
        String entity1CompareString;
        // A missing surname falls back to the first name, so "Cara" with no surname is compared as
        // "Cara" against another contact's surname.
        if (TextUtils.isEmpty(contact1.getSurname())) {
            entity1CompareString = contact1.getFirstName();
        } else {
            entity1CompareString = contact1.getSurname();
        }
        String entity2CompareString;
        if (TextUtils.isEmpty(contact2.getSurname())) {
            entity2CompareString = contact2.getFirstName();
        } else {
            entity2CompareString = contact2.getSurname();
        }
        // This key decides the order in most cases; the two fallbacks below apply only when the
        // keys compare equal.
        int result = ContactUtils.sCollator.compare(entity1CompareString, entity2CompareString);
        if (result == 0) {
            // When the keys tie, the first names break the tie. This also covers a contact whose
            // key is its first name and whose first name matches another contact's surname.
            result = ContactUtils.sCollator.compare(contact1.getFirstName(), contact2.getFirstName());
            if (result == 0) {
                // The final tie-break is the id difference cast to int: ids 20 and 15 give 5, so
                // id 15 sorts first.
                result = (int) (contact1.getContactId() - contact2.getContactId());
            }
        }
        return result;
    }
}
