package com.calmetra.wmc.contacts;

import com.calmetra.device.DeviceContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.list.ui.ContactPickerActivity;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts list and the contact picker, on the device's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ContactsTestSupport.grantPermissions();
        ContactsTestSupport.freshEngine();
        com.calmetra.wmc.utils.Preferences.setContactsDataSource(ContactValues.ContactsDataSource.ANDROID);
        DeviceContactsProvider.addContact(mApp.getContentResolver(), "Anna Verdi", "+391234567");
        DeviceContactsProvider.addContact(mApp.getContentResolver(), "Bruno Neri", "+397654321");
        ContactManager.getInstance().reloadContactsCache();
        ContactsTestSupport.settle();
    }

    private Activity openPicker(ContactValues.ContactsListMode mode) {
        return openPicker(mode, ContactValues.ContactsListFilter.ANDROID_ALL);
    }

    private Activity openPicker(ContactValues.ContactsListMode mode, ContactValues.ContactsListFilter page) {
        Intent intent = IntentCreator.Contacts.picker(mApp, new ContactListData.Builder(mode).build(), page);
        ActivityController<ContactPickerActivity> controller = Robolectric.buildActivity(ContactPickerActivity.class, intent).setup();
        ContactsTestSupport.settle();
        return controller.get();
    }

    private static ListView findList(View root) {
        if (root instanceof ListView && root.getId() == R.id.contacts_list && root.isShown()) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The job: the list shows the device's contacts by name, in sections. */
    @Test
    public void listShowsTheDeviceContacts() {
        Activity picker = openPicker(ContactValues.ContactsListMode.ADDRESS_BOOK);
        ListView list = findList(picker.getWindow().getDecorView());
        assertNotNull(list);
        shadowOf(list).populateItems();

        List<String> shown = new ArrayList<>();
        texts(list, shown);
        assertTrue(shown.toString(), shown.contains("Anna"));
        assertTrue(shown.toString(), shown.contains("Verdi"));
        assertTrue(shown.toString(), shown.contains("Bruno"));
        // A section header for each initial
        assertTrue(shown.toString(), shown.contains("A"));
        assertTrue(shown.toString(), shown.contains("B"));
    }

    /** The job: picking a number returns it to the caller. */
    @Test
    public void pickerReturnsThePickedNumber() {
        Activity picker = openPicker(ContactValues.ContactsListMode.PICK_PHONE_NUMBER);
        ListView list = findList(picker.getWindow().getDecorView());
        assertNotNull(list);
        shadowOf(list).populateItems();

        int anna = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            texts(list.getChildAt(i), row);
            if (row.contains("Anna")) {
                anna = i;
            }
        }
        assertTrue(anna >= 0);

        shadowOf(list).performItemClick(anna);
        ContactsTestSupport.settle();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertNotNull(result);
        assertFalse(String.valueOf(result.getExtras()).isEmpty());
        assertTrue(String.valueOf(result.getExtras()), String.valueOf(result.getExtras()).contains("1234567"));
    }

    /** The job: searching narrows the list to the matching contacts. */
    @Test
    public void searchNarrowsTheList() {
        Activity picker = openPicker(ContactValues.ContactsListMode.ADDRESS_BOOK);
        View search = picker.getWindow().getDecorView().findViewWithTag("Search");
        assertNotNull(search);
        search.performClick();
        ContactsTestSupport.settle();

        EditText field = (EditText) picker.findViewById(R.id.searchview_edittext);
        assertNotNull(field);
        field.setText("bru");
        ContactsTestSupport.settle();

        ListView list = findList(picker.getWindow().getDecorView());
        shadowOf(list).populateItems();
        List<String> shown = new ArrayList<>();
        texts(list, shown);
        assertTrue(shown.toString(), shown.contains("Bruno"));
        assertFalse(shown.toString(), shown.contains("Anna"));
    }

    /** The job: the RCS page lists only the contacts who are RCS users. */
    @Test
    public void rcsPageListsRcsUsersOnly() {
        Network.peerCapabilities("+391234567", "RCSEENABLED", "RCSIM");
        CapabilitiesManager.getInstance().fetchCapabilities(new URI("+391234567"), true);
        CapabilitiesManager.getInstance().fetchCapabilities(new URI("+397654321"), true);
        ContactsTestSupport.settle();

        Activity picker = openPicker(ContactValues.ContactsListMode.ADDRESS_BOOK, ContactValues.ContactsListFilter.ANDROID_JOYN);
        ListView list = findList(picker.getWindow().getDecorView());
        assertNotNull(list);
        shadowOf(list).populateItems();
        List<String> shown = new ArrayList<>();
        texts(list, shown);
        assertTrue(shown.toString(), shown.contains("Anna"));
        assertFalse(shown.toString(), shown.contains("Bruno"));
    }
}
