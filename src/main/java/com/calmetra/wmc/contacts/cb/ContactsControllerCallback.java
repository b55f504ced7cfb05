package com.calmetra.wmc.contacts.cb;

import android.support.v4.app.FragmentActivity;

import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

/**
 * Interface that allows controllers to communicate with views.
 *
 */
public interface ContactsControllerCallback {
    /**
     * Get the activity associated with the controller
     */
    FragmentActivity getActivity();

    /**
     * Changes the given {@link PhoneNumber} selection state
     *
     * @param phoneNumber Number selected.
     */
    void toggleSelected(PhoneNumber phoneNumber);

    /**
     * Changes the given {@link Email} selection state
     *
     * @param email Email selected.
     */
    void toggleSelected(Email email);

    /**
     * Changes the given {@link Contact} selection state
     *
     * @param contact Contact selected.
     */
    void toggleSelected(Contact contact);

    /**
     * Sets the {@link Contact} photos on the details view.
     *
     * @param contactId Contact id.
     */
    void setContactPhotos(long contactId);

    /**
     * Refresh the contact data on the details view.
     *
     * @param contact Contact selected.
     */
    void refreshContact(Contact contact);

    /**
     * Callback to be invoked once the contact is successfully deleted.
     */
    void onContactDeleted();
}
