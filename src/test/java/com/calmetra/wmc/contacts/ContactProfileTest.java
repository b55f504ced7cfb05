package com.calmetra.wmc.contacts;

import com.calmetra.device.DeviceContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;
import com.calmetra.wmc.contacts.profile.ui.QuickContactProfileDialog;

import it.fastweb.tryllo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contact profile and the quick profile dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    private Application mApp;
    private long mAnnaId;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ContactsTestSupport.grantPermissions();
        ContactsTestSupport.freshEngine();
        com.calmetra.wmc.utils.Preferences.setContactsDataSource(ContactValues.ContactsDataSource.ANDROID);
        DeviceContactsProvider.addContact(mApp.getContentResolver(), "Anna Verdi", "+391234567");
        ContactManager.getInstance().reloadContactsCache();
        ContactsTestSupport.settle();
        mAnnaId = ContactManager.getInstance().getCachedContacts().iterator().next().getId();
    }

    private ContactProfileActivity openProfile() {
        Intent intent = new Intent(mApp, ContactProfileActivity.class);
        intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_ID", mAnnaId);
        ContactProfileActivity activity = Robolectric.buildActivity(ContactProfileActivity.class, intent).setup().get();
        ContactsTestSupport.settle();
        return activity;
    }

    /** The job: the profile shows the contact's names and numbers. */
    @Test
    public void profileShowsTheContact() {
        ContactProfileActivity profile = openProfile();

        assertEquals("Anna", ((TextView) profile.findViewById(R.id.contact_profile_name_value)).getText().toString());
        assertEquals("Verdi", ((TextView) profile.findViewById(R.id.contact_profile_second_name_value)).getText().toString());
        TextView number = (TextView) profile.findViewById(R.id.content_data_tv);
        assertNotNull(number);
        assertEquals("+391234567", number.getText().toString());
    }

    /** The star of the profile marks the contact as a favourite on the device. */
    @Test
    public void starMarksTheContactAsFavourite() {
        ContactProfileActivity profile = openProfile();

        profile.findViewById(R.id.contact_profile_star).performClick();
        ContactsTestSupport.settle();

        Cursor c = mApp.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    /** The job: the quick profile shows the contact and opens its full profile. */
    @Test
    public void quickProfileOpensTheFullProfile() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        QuickContactProfileDialog.newInstance(mAnnaId).show(host.getSupportFragmentManager(), "quick");
        ContactsTestSupport.settle();

        QuickContactProfileDialog dialog = (QuickContactProfileDialog) host.getSupportFragmentManager().findFragmentByTag("quick");
        assertNotNull(dialog.getView());
        assertEquals("Anna Verdi", ((TextView) dialog.getView().findViewById(R.id.contact_header_name)).getText().toString());

        dialog.getView().findViewById(R.id.vg_header_wrapper).performClick();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ContactProfileActivity.class.getName(), next.getComponent().getClassName());
    }
}
