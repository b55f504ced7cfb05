package com.calmetra.wmc.contacts;

import com.calmetra.device.DeviceContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.stub.Network;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Capabilities polling of the address book and fast contacts discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsDiscoveryTest {

    private static final String ANNA = "+391234567";

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ContactsTestSupport.grantPermissions();
        ContactsTestSupport.freshEngine();
        Preferences.setContactsDataSource(ContactValues.ContactsDataSource.ANDROID);
        DeviceContactsProvider.addContact(mApp.getContentResolver(), "Anna Verdi", ANNA);
        DeviceContactsProvider.addContact(mApp.getContentResolver(), "Bruno Neri", "+397654321");
    }

    /** Polls the address book's numbers, once the contacts are loaded. */
    private void poll() {
        CapabilitiesManager.getInstance().refreshPollingList();
        ContactManager.getInstance().reloadContactsCache();
        ContactsTestSupport.settle();
        CapabilitiesManager.getInstance().startPolling();
        ContactsTestSupport.settle();
    }

    /** The job: polling gives the capabilities of every number of the address book. */
    @Test
    public void pollingReportsTheAddressBooksCapabilities() {
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM");
        final List<Capabilities> polled = new ArrayList<>();
        CapabilitiesManager.getInstance().subscribeGeneralCapabilitiesUpdatedEvent(new IGeneralCapabilitiesListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities capabilities) {
            }

            @Override
            public void onCapabilitiesListUpdate(List<Capabilities> listCapabilities) {
                polled.addAll(listCapabilities);
            }
        });

        poll();

        // Each polling technique reports the list: every number once, only Anna as an RCS user
        assertTrue(polled.size() >= 2);
        java.util.Map<String, Boolean> rcs = new java.util.HashMap<>();
        for (Capabilities caps : polled) {
            rcs.put(caps.getUri().getUsername(), caps.isRCSe());
        }
        assertEquals(2, rcs.size());
        assertTrue(rcs.get(ANNA));
        assertFalse(rcs.get("+397654321"));
    }

    /** The job: a contact who became an RCS user since the last discovery is announced. */
    @Test
    public void newRcsContactIsAnnounced() {
        FastContactsDiscoveryManager.getInstance();
        ShadowServiceManagerAPI.setState(ServiceManagerData.State.STATE_ENABLED);
        ContactsTestSupport.settle();
        Preferences.putLong(mApp, "LAST_CONTACT_DISCOVERY_TIME", System.currentTimeMillis() - 60000);
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM");

        poll();

        // In a notification, or in a dialog when the app is on screen
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notified = shadowOf(notifications).getAllNotifications().size() == 1;
        FragmentActivity current = BaseActivity.getCurrentActivity();
        boolean shown = current != null && current.getSupportFragmentManager()
                .findFragmentByTag("DIALOG_FRAGMENT_FAST_CONTACTS_DISCOVERY") != null;
        assertTrue(notified || shown);
    }
}
