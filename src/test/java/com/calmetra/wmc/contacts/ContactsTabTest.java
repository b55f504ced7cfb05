package com.calmetra.wmc.contacts;

import com.calmetra.device.DeviceContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.TabNavActivity;

import it.fastweb.tryllo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's Contacts tab. The app starts as a new process would: its own sandbox (a
 * configuration of its own), so no state of other tests' app starts is left over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calmetra.wmc.contacts.list")
public class ContactsTabTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ContactsTestSupport.grantPermissions();
        DeviceContactsProvider.addContact(mApp.getContentResolver(), "Anna Verdi", "+391234567");
        DeviceContactsProvider.addContact(mApp.getContentResolver(), "Bruno Neri", "+397654321");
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

    private static ListView shownList(View root) {
        if (root instanceof ListView && root.getId() == R.id.contacts_list && root.isShown()) {
            return (ListView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = shownList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The job: on the home screen, the Contacts tab lists the contacts of the device. */
    @Test
    public void contactsTabListsTheDeviceContacts() {
        // A provisioned user opens the app: the splash screen leads home
        mApp.getSharedPreferences("wcl_engine", 0).edit().putString("provisioned_msisdn", "+393331234567").commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ContactsTestSupport.settle();
        Intent home = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(TabNavActivity.class.getName(), home.getComponent().getClassName());
        Activity tabs = Robolectric.buildActivity(TabNavActivity.class, home).setup().get();
        ContactsTestSupport.settle();

        View contactsTab = tabs.findViewById(R.id.tab_host).findViewWithTag("Contacts");
        assertNotNull(contactsTab);
        contactsTab.performClick();
        ContactsTestSupport.settle();

        ListView list = shownList(tabs.getWindow().getDecorView());
        assertNotNull(list);
        shadowOf(list).populateItems();
        List<String> shown = new ArrayList<>();
        texts(list, shown);
        assertTrue(shown.toString(), shown.contains("Anna") && shown.contains("Verdi"));
        assertTrue(shown.toString(), shown.contains("Bruno") && shown.contains("Neri"));
    }
}
