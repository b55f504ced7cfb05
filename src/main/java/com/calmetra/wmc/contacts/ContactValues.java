package com.calmetra.wmc.contacts;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.calmetra.wmc.WmcApplication;

import it.fastweb.tryllo.R;

import java.util.LinkedHashSet;

public class ContactValues {

    /**
     * Enum used to define the contacts data source.
     *
     */
    public static enum ContactsDataSource {
        ANDROID, NAB
    };

    /**
     * Enum used to define if there is a generic message to be displayed on the contacts list.
     *
     */
    public static enum ContactsListMessageState {
        NO_MESSAGE, LOADING_CONTACTS, NO_CONTACTS, NO_SEARCH_RESULTS
    }

    /**
     * Enum used to define if capabilities polling or contact filter is under progress
     *
     */
    public static enum PollingProgressMode {
        DISABLED, CAPABILITIES, FCD
    }

    /**
     * Enum used to define the sort mode for contacts. Currently only by contact's first or last
     * name.
     *
     */
    public static enum ContactsSortMode {
        FIRST_NAME, SURNAME
    };

    /**
     * Enum used to define the sort mode for contacts' view. Currently only by contact's first or
     * last name.
     *
     */
    public static enum ContactsViewMode {
        FIRST_NAME_FIRST, SURNAME_FIRST
    };

    /**
     * Enum used to define the contacts list state. Defines which list should be shown when choosing
     * a contact.
     *
     */
    public static enum ContactsListMode {
        /**
         * PICK_ALL_CHAT is deprecated, but ContactsController still routes it the same way as
         * PICK_PHONE_NUMBER.
         */
        ADDRESS_BOOK, PICK_PHONE_NUMBER, PICK_MULTI_PHONE_NUMBER, PICK_CONTACT, PICK_MULTI_CONTACT, PICK_EMAIL, PICK_MULTI_EMAIL, MANAGE_BLOCKED_CONTACTS, @Deprecated
        PICK_ALL_CHAT
    };

    /**
     * Enum used to define how to choose the starting contacts' page
     *
     */
    public static enum ContactsStartingPageFilter {
        ANDROID_BASIC_HOME_SCREEN, ANDROID_ALL, ANDROID_JOYN, ANDROID_NON_RCS, LAST_SEEN_PAGE
    }

    /**
     * Enum used to define the contacts' lists page
     *
     */
    public static enum ContactsListFilter {
        ANDROID_ALL, ANDROID_JOYN, ANDROID_NON_RCS, ANDROID_FAVORITES, ANDROID_BASIC_HOME_SCREEN,
        ANDROID_BLOCKED, ANDROID_GROUP_CHAT;

        /**
         * Converts a vararg of pages to a {@link LinkedHashSet}
         *
         * @param pPages Vararg of pages
         * @return A {@link LinkedHashSet} of pages
         */
        public static LinkedHashSet<ContactsListFilter> toSet(final ContactsListFilter... pPages) {
            // Sized from the vararg length. Null entries are skipped and duplicates collapse, with
            // each constant kept at its first position: toSet(ANDROID_ALL, null, ANDROID_JOYN,
            // ANDROID_ALL) gives [ANDROID_ALL, ANDROID_JOYN].
            final LinkedHashSet<ContactsListFilter> pages = new LinkedHashSet<>(pPages.length);
            for (final ContactsListFilter p : pPages) {
                if (p != null) {
                    pages.add(p);
                }
            }
            return pages;
        }

        /**
         * Gets the title for a given page
         *
         */
        public Spanned getTitle() {
            final Spanned title;
            // Titles are picked by position in the string array resource, so each index below must
            // match that array's order. Reordering the array changes which page gets which title,
            // and an index past its end throws ArrayIndexOutOfBoundsException.
            final String[] pages = WmcApplication.getContext().getResources()
                    .getStringArray(R.array.message_toolbar_tab_name);

            switch (this) {
                case ANDROID_ALL:
                    title = Html.fromHtml(pages[1]);
                    break;
                case ANDROID_JOYN:
                    title = Html.fromHtml(pages[0]);
                    break;
                case ANDROID_NON_RCS:
                    title = Html.fromHtml(pages[7]);
                    break;
                case ANDROID_FAVORITES:
                    title = Html.fromHtml(pages[2]);
                    break;
                // Shares index 2 with ANDROID_FAVORITES, so both pages show the same title.
                case ANDROID_BASIC_HOME_SCREEN:
                    title = Html.fromHtml(pages[2]);
                    break;
                case ANDROID_BLOCKED:
                    title = Html.fromHtml(pages[3]);
                    break;
                case ANDROID_GROUP_CHAT:
                    title = Html.fromHtml(pages[6]);
                    break;
                // Reached only by a constant that has no case above. It yields an empty title,
                // never null.
                default:
                    title = new SpannableString("");
                    break;
            }
            return title;
        }
    }

    /**
     * Enum used to define which raw contacts mode will be used
     * <ul>
     * <li>DISABLED: raw contacts are disabled</li>
     * <li>ALL: all raw contacts will be shown in contacts list</li>
     * <li>JOYN: only RCS raw contacts will be shown in contacts list</li>
     * </ul>
     *
     */
    public static enum RawContactsMode {
        DISABLED, ALL, JOYN
    }

}
