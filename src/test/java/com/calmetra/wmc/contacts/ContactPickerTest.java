package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.contacts.list.ui.ContactPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The contact picker, as the favourites page ("Add to favorites") uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    /** On the Contacts tab's home screen page, picks Anna in the picker as a favourite; the page shows her. */
    static void pickAnnaAsFavourite() {
        ContactsTestSupport.start();
        ContactsTestSupport.tab("Contacts");
        ContactsTestSupport.page(2);
        ContactsTestSupport.tapAction("Add to favorites");
        assertTrue(Host.top() instanceof ContactPickerActivity);
        ContactsTestSupport.tap("Anna");
        ContactsTestSupport.shown("1 contact selected");
        ContactsTestSupport.tapAction("Done");
        ContactsTestSupport.waitFor("Anna Verdi");
    }

    /** Contacts picked in the picker become favourites on the home screen page. */
    @Test
    public void pickedContactsBecomeFavourites() {
        pickAnnaAsFavourite();

        assertTrue(String.valueOf(Host.top()) + shown(), Host.top() instanceof TabNavActivity);
        assertTrue(shown().toString(), shown().contains("Anna Verdi"));
        assertFalse(shown().toString(), shown().contains("Bruno Neri"));
    }
}
