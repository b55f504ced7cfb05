package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The quick profile dialog of the home screen favourites page.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickContactProfileTest {

    /** A favourite opens its quick profile, which leads to the full profile. */
    @Test
    public void favouriteOpensTheQuickProfile() {
        ContactPickerTest.pickAnnaAsFavourite();
        ContactsTestSupport.tap("Anna Verdi");
        assertTrue(shown().toString(), shown().containsAll(List.of("Anna Verdi", "Chat", "Voice call")));

        ContactsTestSupport.tap("Anna Verdi");
        assertTrue(Host.top() instanceof ContactProfileActivity);
    }
}
