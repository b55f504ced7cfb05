package com.calmetra.wmc.contacts.list.entities;

import android.content.Context;

import it.fastweb.tryllo.R;

/**
 * Contact list separator blacklist
 *
 */

public class ContactListSeparatorBlacklist extends ContactListSeparator {
    private boolean mIsBlocked;

    /**
     * Constructor
     *
     * @param context   Context
     * @param isBlocked Flag indicating whether this separator is for blocked items only or not
     */
    public ContactListSeparatorBlacklist(Context context, boolean isBlocked) {
        // The title comes from one of two string resources picked by isBlocked. The flag is not
        // part of equals, which compares only the resolved text.
        super(ContactItemType.SEPARATOR_BLACKLIST, context, (isBlocked ? R.string.blacklist_blocked_section_title : R.string.blacklist_unblocked_section_title));
        mIsBlocked = isBlocked;
    }

    /**
     * Flag indicating whether this separator is for blocked items only or not
     *
     * @return Blocked only flag
     */
    public boolean isBlocked() {
        return mIsBlocked;
    }
}
