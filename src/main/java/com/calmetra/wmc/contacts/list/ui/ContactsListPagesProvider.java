package com.calmetra.wmc.contacts.list.ui;

import android.os.Bundle;

import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides the pages to be displayed in the contact picker/list.
 *
 */
public abstract class ContactsListPagesProvider {

    /**
     * Ordered filters allowed by default to be displayed in the contact picker/list.
     */
    private static final ContactsListFilter[] sDefaultFiltersAllowed = new ContactsListFilter[]{
            ContactsListFilter.ANDROID_JOYN,
            ContactsListFilter.ANDROID_ALL,
            ContactsListFilter.ANDROID_FAVORITES,
            ContactsListFilter.ANDROID_BASIC_HOME_SCREEN
    };

    /**
     * List of filters allowed by default to be displayed in the contact picker/list.
     * Order of list depends on the configuration.
     */
    private static List<ContactsListFilter> sDefaultFilters = new LinkedList<>();

    /**
     * Get the pages to be displayed for a given <b>data</b>. The pages returned by this method
     * take into account what contacts pages are allowed (set in the configuration file) and
     * what are the capabilities of the user (SMS).
     *
     * @param data The data to check
     * @param args The arguments that may hold the contact picker pages
     * @return The pages to be displayed.
     */
    public static List<ContactsListPage> getPages(ContactListData data, Bundle args) {
        List<ContactsListPage> pages = new ArrayList<>();

        // The configured filters are loaded only while the cached static list is empty; later
        // calls reuse it.
        initDefaultFilters();

        // Special case, if in manage mode only show blocked numbers page.
        if (data.getListMode() == ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
            // Blocked-contacts mode always shows this single page, ignoring picker arguments and
            // configuration.
            pages.add(getPage(ContactsListFilter.ANDROID_BLOCKED));

            return pages;
        }
        // Special case, if we have arguments related to contact picker pages,
        // then we need to handle it in a different way.
        else if (args != null && args.containsKey("it.fastweb.tryllo.intent.extra.CONTACT_PICKER_PAGES")) {
            // The extra holds a set with no meaningful order, so the pages are sorted by
            // configured order below.
            @SuppressWarnings("unchecked")
            HashSet<ContactsListFilter> contactPickerPages = (HashSet<ContactsListFilter>) args.
                    getSerializable("it.fastweb.tryllo.intent.extra.CONTACT_PICKER_PAGES");

            for (ContactsListFilter type : contactPickerPages) {
                pages.add(getPage(type));
            }

            // An empty set falls through to the default pages.
            if (!pages.isEmpty()) {
                Collections.sort(pages);

                return pages;
            }
        }

        if (sDefaultFilters.isEmpty()) {
            initDefaultFilters();
        }

        // Whether each filter appears depends on the configuration and mode; the sort below
        // decides the order.
        for (ContactsListFilter type : sDefaultFiltersAllowed) {
            // Outside the address book, the home screen page is replaced by the favorites page.
            if (type == ContactsListFilter.ANDROID_BASIC_HOME_SCREEN && data.getListMode() != ContactsListMode.ADDRESS_BOOK) {
                // This page is added here only when the favorites case has not already added it.
                if (!sDefaultFilters.contains(ContactsListFilter.ANDROID_FAVORITES)) {
                    pages.add(getPage(ContactsListFilter.ANDROID_FAVORITES));
                }
                continue;
            }

            switch (type) {
                case ANDROID_JOYN:
                case ANDROID_FAVORITES:
                    if (sDefaultFilters.contains(type)) {
                        pages.add(getPage(type));
                    }
                    break;

                case ANDROID_ALL:
                    // The all page also requires SMS, but that only varies in phone-number picking
                    // modes.
                    if (isSMSAvailable(data) && sDefaultFilters.contains(type)) {
                        pages.add(getPage(type));
                    }
                    break;

                case ANDROID_BASIC_HOME_SCREEN:
                    if (sDefaultFilters.contains(type) && data.getListMode() == ContactsListMode.ADDRESS_BOOK) {
                        pages.add(getPage(type));
                    }

                default:
                    // NOP
                    break;
            }
        }

        // Pages whose filter is not configured get index -1 and sort ahead of configured ones.
        Collections.sort(pages);

        // Special case, always add group chat page to this mode.
        if (data.getListMode() == ContactsListMode.PICK_ALL_CHAT) {
            // This is added after sorting, so group chat always ends up last in this mode.
            pages.add(getPage(ContactsListFilter.ANDROID_GROUP_CHAT));
        }

        return pages;
    }

    /**
     * Checks if it should be available to the user the possibility to send SMS.
     */
    private static boolean isSMSAvailable(ContactListData data) {
        boolean isAvailable;

        switch (data.getListMode()) {
            case PICK_MULTI_PHONE_NUMBER:
            case PICK_PHONE_NUMBER:
                isAvailable = SelfCapabilities.isSMSAvailable();
                break;

            default:
                isAvailable = true;
        }

        return isAvailable;
    }

    /**
     * Initializes the list with the default filters allowed for the user.
     */
    private static void initDefaultFilters() {
        if (sDefaultFilters.isEmpty()) {
            // The value is a pipe-separated list of filter names, trimmed and matched
            // case-insensitively, keeping their order. Unknown names are ignored, e.g. "
            // android_all | ANDROID_JOYN|foo " gives [ANDROID_ALL, ANDROID_JOYN].
            String[] defaultContactsListStrings = ModuleManager.getInstance().getStringArgument("Contacts", "contact_pages").split("\\|");

            for (String contactsListString : defaultContactsListStrings) {
                for (ContactsListFilter filter : ContactsListFilter.values()) {
                    if (filter.name().equalsIgnoreCase(contactsListString.trim())) {
                        sDefaultFilters.add(filter);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the information for a given filter type
     *
     * @param filter The filter type
     * @return The information
     */
    private static ContactsListPage getPage(ContactsListFilter filter) {
        return new ContactsListPage(filter, filter.getTitle().toString());
    }

    public static class ContactsListPage implements Comparable<ContactsListPage> {

        /**
         * Filter type
         */
        public ContactsListFilter type;

        /**
         * Page title
         */
        public String title;

        /**
         * Constructor
         *
         * @param type  Filter type
         * @param title Page title
         */
        public ContactsListPage(ContactsListFilter type, String title) {
            this.type = type;
            this.title = title;
        }

        @Override
        public int compareTo(ContactsListPage another) {
            // Group chat always compares greater, so it sorts last. Other pages compare by their
            // position in the configured list, e.g. ALL at 0 before JOYN at 1.
            return getType() == ContactsListFilter.ANDROID_GROUP_CHAT ? 1 : another.getType() == ContactsListFilter.ANDROID_GROUP_CHAT ? -1
                    : sDefaultFilters.indexOf(this.type) - sDefaultFilters.indexOf(another.type);
        }

        /**
         * @return the type
         */
        public ContactsListFilter getType() {
            return type;
        }
    }
}
