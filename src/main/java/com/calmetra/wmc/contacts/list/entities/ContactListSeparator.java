package com.calmetra.wmc.contacts.list.entities;

import android.content.Context;

/**
 * Contact list separator
 *
 */

public class ContactListSeparator extends BaseContactListItem {
    private String mText;

    /**
     * Constructor
     *
     * @param text Text to be displayed on the contact list
     */
    public ContactListSeparator(String text) {
        super(ContactItemType.SEPARATOR);
        mText = text;
    }

    /**
     * Constructor
     *
     * @param header Header to be displayed on the contact list
     */
    public ContactListSeparator(char header) {
        super(ContactItemType.SEPARATOR);
        // A single char such as 'A' becomes the one-character text "A".
        mText = String.valueOf(header);
    }

    /**
     * Constructor
     *
     * @param type Item type
     * @param context Context
     * @param text Text to be displayed on the contact list
     */
    protected ContactListSeparator(ContactItemType type, Context context, int text) {
        // The text argument is a string resource id, resolved once against the given Context; the
        // stored text does not change afterwards.
        super(type);
        mText = context.getString(text);
    }

    /**
     * Get text
     *
     * @return Text
     */
    public String getText() {
        return mText;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Equal texts give equal hashes: a null text hashes to 31, and any other text to its
        // String hash plus 31.
        return (mText == null ? 0 : mText.hashCode()) + prime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares the class, so a blacklist separator never equals a plain separator, even when
        // the text is the same.
        if (getClass() != obj.getClass())
            return false;
        ContactListSeparator other = (ContactListSeparator) obj;
        if (mText == null) {
            if (other.mText != null)
                return false;
        } else if (!mText.equals(other.mText)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ContactListSeparator [mText=" + mText + "]";
    }
}
