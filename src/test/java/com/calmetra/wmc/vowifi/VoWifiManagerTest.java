package com.calmetra.wmc.vowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.login.LoginTestBase;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VoWifiManagerTest {

    private static CheckBox checkBoxBeside(String title) {
        return (CheckBox) UserSteps.beside(title, it.fastweb.tryllo.R.id.preference_row_checkbox);
    }

    /**
     * Settings > Wi-Fi calling shows the Wi-Fi network the phone is on; a tap makes it a
     * known network for calls (the engine hears of it), and Manage known networks lists it, where a
     * tap turns it off again; with a second known network, Edit deletes the two picked.
     */
    @Test
    public void currentNetworkBecomesAKnownNetworkForCalls() throws Exception {
        Host.start();
        ShellSteps.openSettings("More", "Wi-Fi calling");
        assertFalse(checkBoxBeside(Host.WIFI).isChecked());

        UserSteps.tap(Host.WIFI);
        assertTrue(checkBoxBeside(Host.WIFI).isChecked());
        assertEquals(Collections.singletonList("\"" + Host.WIFI + "\""),
                Engine.get().settings.get(Settings.APPSETTINGS_VOICEOVERWIFISSIDS.getName()));

        UserSteps.tap("Manage known networks");
        assertTrue(checkBoxBeside(Host.WIFI).isChecked());
        UserSteps.tap(Host.WIFI);
        assertFalse(checkBoxBeside(Host.WIFI).isChecked());
        assertEquals(Collections.emptyList(), Engine.get().settings.get(Settings.APPSETTINGS_VOICEOVERWIFISSIDS.getName()));

        // the phone joins the office's Wi-Fi, made a known network too; Edit, both picked, Delete
        UserSteps.joinWifi("Office");
        ChatSteps.back();
        UserSteps.tap("Office");
        UserSteps.tap("Manage known networks");
        UserSteps.tapAction("Done");
        UserSteps.tap(Host.WIFI);
        UserSteps.tap("Office");
        UserSteps.tap("Delete");
        UserSteps.tap("Delete");
        assertNull(Host.find(Host.WIFI));
        assertNull(Host.find("Office"));
    }

    /**
     * While known networks are being picked for deletion, the phone joins the office's
     * Wi-Fi and the user makes it a known network; a tap on its new row picks it too, and Delete
     * deletes both picked.
     */
    @Test
    public void networkMadeKnownWhilePickingCanBePickedToo() {
        Host.start();
        ShellSteps.openSettings("More", "Wi-Fi calling");
        UserSteps.tap(Host.WIFI);
        UserSteps.tap("Manage known networks");
        UserSteps.tapAction("Done");
        UserSteps.tap(Host.WIFI);
        // on the new Wi-Fi the engine registers again, as a device's does
        UserSteps.joinWifi("Office");
        SessionAPI.registerSession();
        Host.settle();
        UserSteps.tap("OK");
        UserSteps.tap("Office");
        UserSteps.tap("Delete");
        UserSteps.tap("Delete");
        assertNull(Host.find(Host.WIFI));
        assertNull(Host.find("Office"));
    }

    /**
     * The engine hears the device's Wi-Fi go off (the app, asking it, tells of no
     * connection) and come back (none, then a local network).
     */
    @Test
    public void wifiOffAndOnReachTheEngine() {
        Host.start();
        UserSteps.wifi(false);
        assertNotNull(Host.find("There is no internet connection."));
        assertEquals(PlatformService.IP_NETWORK_TYPE_NONE, Engine.get().map("platform").get("ipNetworkType"));
        UserSteps.wifi(true);
        assertEquals(PlatformService.IP_NETWORK_TYPE_WIDEBAND, Engine.get().map("platform").get("ipNetworkType"));
    }

    /**
     * Signed out (the operator's TEMPLATE login) the engine hears no Wi-Fi change; signed
     * in again, Wi-Fi going off tells of no connection at once, each time it goes.
     */
    @Test
    public void wifiOffAfterSigningInAgainTellsOfNoConnection() {
        LoginTestBase.startInLoginMode("TEMPLATE");
        ShellSteps.openSettings("More", "Sign out");
        Object heard = Engine.get().map("platform").get("ipNetworkType");
        UserSteps.wifi(false);
        assertEquals(heard, Engine.get().map("platform").get("ipNetworkType"));
        UserSteps.wifi(true);
        LoginTestBase.signIn(LoginTestBase.USER, LoginTestBase.PASSWORD);
        for (int time = 0; time < 2; time++) {
            UserSteps.wifi(false);
            assertNotNull(Host.find("There is no internet connection."));
            Host.click("OK");
            UserSteps.wifi(true);
        }
    }
}
