package com.calmetra.wmc.contacts.list.ui;

import android.widget.ListAdapter;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;

import java.util.List;
import java.util.Set;

/**
 * Contacts list adapter interface
 */
public interface IContactsListAdapter extends ListAdapter {

    /**
     * Loads contact list in background
     *
     * @param callback Interface to be notified with the loaded result
     */
    void loadData(IContactListLoadedCallback callback);

    /**
     * Set search criteria for a list search
     *
     * @param criteria Criteria for contacts search
     */
    void setSearchCriteria(String criteria);

    /**
     * Get search criteria for a list search
     *
     * @return Criteria for contacts search
     */
    String getSearchCriteria();

    /**
     * Check if a filtered data was already loaded
     *
     * @return TRUE if data search was already made, FALSE otherwise
     */
    boolean isSearchFilterActive();

    /**
     * Inform the adapter that data is not in sync with UI and that needs
     * to reload and notify.
     */
    void notifyDataSetChanged();

    /**
     * Set the most used contacts presented in the list
     *
     * @param mMostUsedContacts Most used contacts
     */
    void setMostUsedContacts(List<Contact> mMostUsedContacts);

    /**
     * @return Total contacts count
     */
    int getContactsCount();

    /**
     * Inform the adapter that a set of contacts have received new information notifications.
     * This is used to update only the necessary contacts instead of the whole list.
     *
     * @param contacts Set of contacts changed
     */
    void applyInfoChanges(Set<Long> contacts);

    /**
     * Inform the adapter that a set of contacts have received new capability notifications.
     * These capability notifications are contained in an Uri that contains the contact id
     * identifying which contact this capability notification is about.
     *
     * @param uris Set of uris which contain a set of contacts
     */
    void applyCapabilityChanges(Set<URI> uris);

    /**
     * Method to know if the data in this adapter is fully loaded
     *
     * @return TRUE if the data was already loaded, FALSE otherwise
     */
    boolean isDataLoaded();
}
