package com.calmetra.wmc.contacts.cb;

import com.calmetra.wmc.contacts.entities.Contact;

/**
 * Interface that allows controllers to receive a contact after is loaded. This interface can be used by the activity to update UI elements that are part of a fragment.
 */
public interface IContactLoadedCallback {

    /**
     * Allows the caller of {@link IContactLoadedCallback} to receive the entire contact object.
     *
     * @param contact Contact object.
     */
    void onContactLoaded(Contact contact);
}
