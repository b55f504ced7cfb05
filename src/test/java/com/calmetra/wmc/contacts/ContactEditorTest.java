package com.calmetra.wmc.contacts;

import com.calmetra.device.DeviceContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.calmetra.wmc.contacts.editor.ui.ContactEditorActivity;

import it.fastweb.tryllo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Create and edit a contact with the app's editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ContactsTestSupport.grantPermissions();
        ContactsTestSupport.freshEngine();
        com.calmetra.wmc.utils.Preferences.setContactsDataSource(ContactValues.ContactsDataSource.ANDROID);
    }

    private Activity open(Intent intent) {
        Activity editor = Robolectric.buildActivity(ContactEditorActivity.class, intent).setup().get();
        ContactsTestSupport.settle();
        return editor;
    }

    private String[] firstPhone() {
        Cursor c = mApp.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        assertTrue(c.moveToFirst());
        String[] row = {c.getString(0), c.getString(1)};
        c.close();
        return row;
    }

    /** The job: a new contact typed in the editor is saved to the device. */
    @Test
    public void newContactIsSaved() {
        Intent intent = new Intent(mApp, ContactEditorActivity.class);
        intent.setAction("it.fastweb.tryllo.intent.action.NEW_CONTACT");
        intent.putExtra("phone", "+395551234");
        Activity editor = open(intent);

        ((EditText) editor.findViewById(R.id.firstName)).setText("Carla");
        ((EditText) editor.findViewById(R.id.surname)).setText("Bianchi");
        editor.getWindow().getDecorView().findViewWithTag("Done").performClick();
        ContactsTestSupport.settle();

        assertTrue(editor.isFinishing());
        String[] row = firstPhone();
        assertEquals("Carla Bianchi", row[0]);
        assertEquals("+395551234", row[1]);
    }

    /** The job: editing a contact changes it on the device. */
    @Test
    public void editedContactIsUpdated() throws Exception {
        long rawId = DeviceContactsProvider.addContact(mApp.getContentResolver(), "Anna Verdi", "+391234567");
        ContactManager.getInstance().reloadContactsCache();
        ContactsTestSupport.settle();
        long id = ContactManager.getInstance().getCachedContacts().iterator().next().getId();

        Intent intent = new Intent(mApp, ContactEditorActivity.class);
        intent.setAction("it.fastweb.tryllo.intent.action.EDIT_CONTACT");
        intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_ID", id);
        Activity editor = open(intent);

        EditText surname = (EditText) editor.findViewById(R.id.surname);
        assertEquals("Verdi", surname.getText().toString());
        surname.setText("Rossi");
        editor.getWindow().getDecorView().findViewWithTag("Done").performClick();
        ContactsTestSupport.settle();

        assertEquals("Anna Rossi", firstPhone()[0]);
        assertTrue(rawId > 0);
    }
}
