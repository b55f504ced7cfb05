/*
 * Represents a list row of type ITEM_SET_REF that stores a start and an end index. The constructor
 * stores both as given, with no check of their order or range. Two references are equal only when
 * both indices match.
 */
package com.calmetra.wmc.contacts.list.entities;

/**
 * Contact list item set reference
 *
 */
public class ContactListItemSetRef extends BaseContactListItem {

    private int mStartIndex;
    private int mEndIndex;

    /**
     * Constructor
     *
     * @param start Start index
     * @param end End index
     */
    public ContactListItemSetRef(int start, int end) {
        super(ContactItemType.ITEM_SET_REF);

        mStartIndex = start;
        mEndIndex = end;
    }

    /**
     * Get start index
     *
     * @return Index
     */
    public int getStartIndex() {
        return mStartIndex;
    }

    /**
     * Get end index
     *
     * @return Index
     */
    public int getEndIndex() {
        return mEndIndex;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: start 2 and end 5 give 31 + 5 = 36, then 36*31 + 2 = 1118; because the end is
        // mixed in first, swapping the two indices changes the hash.
        result = prime * result + mEndIndex;
        result = prime * result + mStartIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactListItemSetRef other = (ContactListItemSetRef) obj;
        if (mEndIndex != other.mEndIndex)
            return false;
        if (mStartIndex != other.mStartIndex)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ContactListItemSetRef [mStartIndex=" + mStartIndex
                + ", mEndIndex=" + mEndIndex + "]";
    }
}
