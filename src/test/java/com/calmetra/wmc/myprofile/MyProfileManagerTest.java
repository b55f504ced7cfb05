package com.calmetra.wmc.myprofile;

import static com.calmetra.wmc.contacts.ContactsTestSupport.back;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static com.calmetra.wmc.contacts.ContactsTestSupport.type;
import static com.calmetra.wmc.contacts.ContactsTestSupport.typeInRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorActivity;
import com.dortatra.wcl.PresenceAPI;

import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My profile (More > My profile): the names are kept by the app, the alias is published by the
 * engine's presence.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileManagerTest {

    /** The job: the profile saved in My profile is there when it opens again, and its alias is published. */
    @Test
    public void savedProfileIsKeptAndItsAliasPublished() {
        start();
        tab("More");
        ContactsTestSupport.tap("My profile");
        assertTrue(Host.top() instanceof ContactEditorActivity);
        type(R.id.firstName, "Marco");
        type(R.id.surname, "Rossi");
        typeInRow("Mobile", "+393331234567");
        typeInRow("Tryllo", "Marcolino");
        ContactsTestSupport.tapAction("Done");

        assertEquals("Marcolino", PresenceAPI.getOwnPresenceData().getAlias());
        ContactsTestSupport.tap("My profile");
        assertEquals("Marco", ((EditText) Host.top().findViewById(R.id.firstName)).getText().toString());
        assertEquals("Rossi", ((EditText) Host.top().findViewById(R.id.surname)).getText().toString());
    }
}
