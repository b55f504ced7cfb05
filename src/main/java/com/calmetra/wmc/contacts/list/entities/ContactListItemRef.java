package com.calmetra.wmc.contacts.list.entities;

/**
 * Contact list item reference: points at one item of the full list by its index.
 *
 */
public class ContactListItemRef extends BaseContactListItem {

    private int mIndex;

    /**
     * Constructor
     *
     * @param index Index of the referenced item
     */
    public ContactListItemRef(int index) {
        super(ContactItemType.ITEM_REF);

        mIndex = index;
    }

    /**
     * Get index
     *
     * @return Index
     */
    public int getIndex() {
        return mIndex;
    }

    @Override
    public int hashCode() {
        return 31 + mIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactListItemRef other = (ContactListItemRef) obj;
        return mIndex == other.mIndex;
    }

    @Override
    public String toString() {
        return "ContactListItemRef [mIndex=" + mIndex + "]";
    }
}
