package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static com.calmetra.wmc.contacts.ContactsTestSupport.type;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorActivity;

import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Create a contact with the app's editor, from the Contacts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest {

    /** A contact typed in the editor after "Add contact" joins the device's contacts. */
    @Test
    public void addedContactJoinsTheList() {
        start();
        tab("Contacts");
        ContactsTestSupport.tapAction("Add contact");
        assertTrue(Host.top() instanceof ContactEditorActivity);
        type(R.id.firstName, "Carla");
        type(R.id.surname, "Bianchi");
        ContactsTestSupport.typeInRow("Mobile", "+395551234");
        ContactsTestSupport.tapAction("Done");

        List<String> shown = shown();
        assertTrue(shown.toString(), shown.containsAll(List.of("C", "Carla", "Bianchi", "Anna")));
    }

    /** The editor still shows its fields after the device is turned, and the contact typed then joins the list. */
    @Test
    public void editorSurvivesRotation() {
        start();
        tab("Contacts");
        ContactsTestSupport.tapAction("Add contact");
        RuntimeEnvironment.setQualifiers("+land");
        Host.top().recreate();
        Host.settle();

        assertTrue(Host.top() instanceof ContactEditorActivity);
        type(R.id.firstName, "Carla");
        type(R.id.surname, "Bianchi");
        ContactsTestSupport.tapAction("Done");

        List<String> shown = shown();
        assertTrue(shown.toString(), shown.containsAll(List.of("Carla", "Bianchi")));
    }
}
