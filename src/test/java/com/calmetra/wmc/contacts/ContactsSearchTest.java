/*
 * Checks that the Contacts tab's search filters the device's contacts, Anna Verdi and Bruno Neri,
 * by the typed text.
 */
package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static com.calmetra.wmc.contacts.ContactsTestSupport.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The Contacts tab's search.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSearchTest {

    /** Typing in the search narrows the list to the matching contacts. */
    @Test
    public void searchNarrowsTheList() {
        start();
        tab("Contacts");
        ContactsTestSupport.tapAction("Search");
        // type() sets the text and settles; "bru" matches Bruno but not Anna.
        type(R.id.searchview_edittext, "bru");

        // shown() collects only texts in sight, so rows the filter hides are left out.
        List<String> shown = shown();
        assertTrue(shown.toString(), shown.contains("Bruno"));
        assertFalse(shown.toString(), shown.contains("Anna"));
    }
}
