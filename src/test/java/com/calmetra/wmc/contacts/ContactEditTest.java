/*
 * Opens a contact's profile from the Contacts tab, changes its surname in the app's editor and
 * checks that saving returns to the profile showing the new surname.
 */
package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static com.calmetra.wmc.contacts.ContactsTestSupport.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorActivity;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;

import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Edit a contact with the app's editor, from its profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest {

    /** "Edit contact" on a profile changes the contact, and the profile shows the change. */
    @Test
    public void editedContactShowsOnItsProfile() {
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
        // The editor that opens is the app's own activity rather than the system's, as the next
        // assertion checks.
        ContactsTestSupport.tapAction("Edit contact");
        assertTrue(Host.top() instanceof ContactEditorActivity);
        type(R.id.surname, "Rossi");
        ContactsTestSupport.tapAction("Done");

        assertTrue(Host.top() instanceof ContactProfileActivity);
        // The shown texts are read once after Done; the profile must contain Rossi and no longer
        // Verdi, and the whole list is printed if either check fails.
        List<String> shown = shown();
        assertTrue(shown.toString(), shown.contains("Rossi"));
        assertFalse(shown.toString(), shown.contains("Verdi"));
    }
}
