/*
 * Groups the flat mItems list into sections and exposes a lookup table, not mItems, to the list
 * view. Each separator becomes one row. Each run of items after a separator becomes a single
 * set-reference row that covers an index range in mItems. The table is rebuilt after every data
 * load and on every notifyDataSetChanged, so getItem, getCount and getItemViewType always read the
 * latest grouping.
 */
package com.calmetra.wmc.contacts.list.ui;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListItemRef;
import com.calmetra.wmc.contacts.list.entities.ContactListItemSetRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implementation of the sublist contacts list adapter.
 */
public abstract class AbstractSublistContactsListAdapter extends AbstractContactsListAdapter {

    /**
     * The look up table for lists.
     */
    protected List<BaseContactListItem> mSectionLookupTable;

    /**
     * Constructor.
     *
     * @param contactListPage Contact list fragment instance
     */
    public AbstractSublistContactsListAdapter(ContactsListFragment contactListPage) {
        super(contactListPage);
        mTag = AbstractSublistContactsListAdapter.class.getSimpleName();
        mSectionLookupTable = new ArrayList<>();
    }

    @Override
    public void loadData(final IContactListLoadedCallback cb) {
        // Wraps the caller's callback so the lookup table is rebuilt before the caller is told
        // that loading has finished. A null callback is allowed.
        super.loadData(new IContactListLoadedCallback() {
            @Override
            public void onContactListLoaded() {
                generateLookupTable();
                if (cb != null) {
                    cb.onContactListLoaded();
                }
            }
        });
    }

    @Override
    public BaseContactListItem getItem(int position) {
        return mSectionLookupTable.size() > position ? mSectionLookupTable.get(position) : null;
    }

    @Override
    public int getCount() {
        return mSectionLookupTable.size();
    }

    @Override
    public int getItemViewType(int position) {
        BaseContactListItem item = getItem(position);
        return item != null ? item.getType().ordinal() : BaseContactListItem.ContactItemType.CONTACT.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return BaseContactListItem.ContactItemType.values().length;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the table first, so the superclass's refresh counts and reads rows from the new
        // grouping.
        generateLookupTable();

        super.notifyDataSetChanged();
    }

    /**
     * Example: mItems = [S, a, b, S, c], where S is a separator at indices 0 and 3. This gives
     * Ref(0), SetRef(1,3), Ref(3) and SetRef(4,5), so getCount is 4. Items before the first
     * separator get no row. With no separators at all, the table is empty. Two separators in a row
     * produce an empty SetRef range.
     */
    protected void generateLookupTable() {
        long begin = System.currentTimeMillis();

        List<BaseContactListItem> tmpList = new ArrayList<>();

        int lastSectionIndex = -1;
        
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getType() == BaseContactListItem.ContactItemType.SEPARATOR) {
                if (lastSectionIndex != -1) {
                    tmpList.add(new ContactListItemSetRef(lastSectionIndex, i));
                }
                tmpList.add(new ContactListItemRef(i));
                lastSectionIndex = mItems.size() > i ? i + 1 : i;
            }
        }

        // Closes the last section so that it runs to the end of mItems.
        if (lastSectionIndex != -1) {
            tmpList.add(new ContactListItemSetRef(lastSectionIndex, mItems.size()));
        }

        mSectionLookupTable = new ArrayList<>(tmpList);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, mTag,"generateLookupTable: Lookup tablet generated in " + (System.currentTimeMillis() - begin) + " ms");
    }

    @Override
    protected boolean isContactVisible(Set<Long> contactIds) {
        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();

        for (int i = first; i <= last; ++i) {
            if (getCount() > i) {
                BaseContactListItem baseItem = getItem(i);
                // Only set-reference rows are expanded. Each one is scanned over its [start, end)
                // range in mItems for CONTACT items whose id is in the set.
                if (baseItem == null || baseItem.getType() != BaseContactListItem.ContactItemType.ITEM_SET_REF) {
                    continue;
                }

                ContactListItemSetRef contactSetRef = (ContactListItemSetRef) baseItem;
                int startIndex = contactSetRef.getStartIndex();
                int endIndex = contactSetRef.getEndIndex();

                for (int j = startIndex; j < endIndex; ++j) {

                    baseItem = mItems.get(j);
                    if (baseItem.getType() != BaseContactListItem.ContactItemType.CONTACT) {
                        continue;
                    }

                    ContactListContact contactItem = (ContactListContact) baseItem;
                    if (contactIds.contains(contactItem.getContactId())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
