/*
 * Deletes a contact from its profile menu, confirming in the dialog, and then checks both the
 * app's Contacts list and the device's contacts provider.
 */
package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.chats.ChatSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * "Delete" in a contact's profile menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDeleteTest {

    /** "Delete", once confirmed, removes the contact from the list and the device. */
    @Test
    public void deletedContactLeavesTheListAndTheDevice() {
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
        ChatSteps.menu("Delete");
        // This second Delete taps the confirmation; the first, chosen from the menu, only asks for
        // it.
        ContactsTestSupport.tap("Delete");

        // Once deleted, the profile is gone and the tab screen is on top again.
        assertTrue(Host.top() instanceof TabNavActivity);
        assertFalse(shown().toString(), shown().contains("Anna"));
        // Querying the provider directly checks that the contact left the device and not only the
        // list: exactly one contact must remain, named Bruno Neri.
        try (Cursor contacts = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            assertEquals(1, contacts.getCount());
            contacts.moveToFirst();
            assertEquals("Bruno Neri", contacts.getString(0));
        }
    }
}
