package com.calmetra.wmc.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.ContactsContract;

import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * My profile: what the user saves is kept and read back after the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileManagerTest {

    @Before
    public void setUp() {
        ContactsTestSupport.freshEngine();
    }

    /** The job: the saved profile (name, numbers, emails, organization) survives a restart. */
    @Test
    public void savedProfileIsReadBackAfterRestart() throws Exception {
        List<PhoneNumber> numbers = new ArrayList<>();
        numbers.add(new PhoneNumber("+391111111", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, ""));
        List<Email> emails = new ArrayList<>();
        emails.add(new Email("marco@example.com", ContactsContract.CommonDataKinds.Email.TYPE_WORK, ""));
        List<String> organizations = new ArrayList<>();
        organizations.add("Acme");
        MyContact me = new MyContact(7, "me", "Marco Rossi", false, Uri.EMPTY, numbers, emails, organizations, null);

        MyProfileManager.getInstance().setProfile(me);

        // A new manager, as after a restart, reads the profile back from its file
        Field instance = MyProfileManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MyContact read = MyProfileManager.getInstance().getProfile();

        assertTrue(read.isMyProfile());
        assertEquals("Marco Rossi", read.getDisplayName());
        assertEquals("Rossi", read.getSurname());
        assertEquals("+391111111", read.getNumbers().get(0).getValue());
        assertEquals(ContactsContract.CommonDataKinds.Email.TYPE_WORK, read.getEmails().get(0).getType());
        assertEquals("Acme", read.getOrganizations().get(0));
    }
}
