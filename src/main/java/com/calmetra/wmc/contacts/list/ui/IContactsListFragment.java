package com.calmetra.wmc.contacts.list.ui;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.contacts.ContactValues;

import java.util.Set;

/**
 * Interface for fragments that contain a contact list.
 */
public interface IContactsListFragment {
    /**
     * Update method
     */
    void onContactsChanged();

    /**
     * Inform fragment that contacts are selected/deselected in the adapter.
     * Propagates the selection status in order to enable/disable contact selection
     * related features present in other fragments.
     *
     * @param selected Indicates if contacts are selected or not
     */
    void notifyContactsSelectionChanged(boolean selected);

    /**
     * Filter the contacts list data using common search criteria
     *
     * @param searchStr Search criteria
     */
    void setContactsSearchFilter(String searchStr);

    /**
     * Get current list filter
     */
    ContactValues.ContactsListFilter getListFilter();

    /**
     * Get contacts list entries count
     */
    int getEntriesCount();

    /**
     * Inform the adapter that a set of contacts have received new capability notifications.
     * This is used to update only the necessary contacts instead of the whole list.
     *
     * @param contacts Set of updated contacts
     */
    void applyCapabilityChanges(Set<URI> contacts);

    /**
     * Inform the adapter that a set of contacts have received new information notifications.
     * This is used to update only the necessary contacts instead of the whole list.
     *
     * @param contacts Set of updated contacts
     */
    void applyInfoChanges(Set<Long> contacts);

    /**
     * Refresh contacts capabilities
     */
    void refreshCapabilities();
}
