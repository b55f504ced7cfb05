/*
 * Serves a flat list in which each adapter position maps straight to the same index in mItems.
 * getItem and getItemViewType read mItems directly, and the view type of each row is the ordinal
 * of its item type. isContactVisible lets callers ask whether any of a set of contacts is
 * currently on screen. The view type count is the size of the seven-entry itemViewTypes table.
 */
package com.calmetra.wmc.contacts.list.ui;

import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;

import java.util.Set;

/**
 * Implementation of the simple (flat data) contacts list adapter.
 */
public abstract class AbstractSimpleContactsListAdapter extends AbstractContactsListAdapter {

    /**
     * Item types
     */
    private BaseContactListItem.ContactItemType[] itemViewTypes = {
            BaseContactListItem.ContactItemType.CONTACT,
            BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER,
            BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL,
            BaseContactListItem.ContactItemType.SEPARATOR,
            BaseContactListItem.ContactItemType.MY_PROFILE,
            BaseContactListItem.ContactItemType.SEPARATOR_BLACKLIST,
            BaseContactListItem.ContactItemType.BLACKLIST_CONTACT
    };

    /**
     * Constructor.
     */
    public AbstractSimpleContactsListAdapter(ContactsListFragment contactListPage) {
        super(contactListPage);
        mTag = AbstractSimpleContactsListAdapter.class.getSimpleName();
    }

    /**
     * Walks each position from the first to the last visible one. It returns true as soon as a
     * CONTACT row holds one of the given ids. If no list view is attached, it returns false.
     */
    @Override
    protected boolean isContactVisible(Set<Long> contactIds) {
        if (mListView != null) {
            int first = mListView.getFirstVisiblePosition();
            int last = mListView.getLastVisiblePosition();

            for (int i = first; i <= last; ++i) {
                // Positions at or past getCount() are skipped, so getItem is never asked for an
                // index beyond the data.
                if (getCount() > i) {
                    BaseContactListItem baseContactListItem = getItem(i);
                    if (baseContactListItem != null && baseContactListItem.getType() == BaseContactListItem.ContactItemType.CONTACT) {
                        ContactListContact contactItem = (ContactListContact) baseContactListItem;
                        if (contactIds.contains(contactItem.getContactId())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public BaseContactListItem getItem(int position) {
        // A position at or past the end of mItems yields null instead of an exception.
        return mItems.size() > position ? mItems.get(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        return itemViewTypes.length;
    }

    @Override
    public int getItemViewType(int position) {
        BaseContactListItem item = getItem(position);
        // A position with no item falls back to the first table entry, CONTACT, so the list still
        // receives a valid type.
        return item != null ? item.getType().ordinal() : itemViewTypes[0].ordinal();
    }
}
