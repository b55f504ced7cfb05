package com.calmetra.wmc.upgradesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/**
 * Upgrade notice: the network's upgrade information reaches the user at once; a mandatory upgrade
 * also turns the service off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

    private static final String UPGRADE_INFO = "urn:wit:rcs:upgrade-info";

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom_dialog_message)).getText().toString();
    }

    /**
     * An optional upgrade is offered with what is new and "Later" puts it away; a
     * mandatory one (a version above the installed one) is on screen at once and turns the
     * service off, and "Upgrade" opens its address.
     */
    @Test
    public void upgradesAreOfferedAtOnceAndAMandatoryOneTurnsTheServiceOff() {
        Host.start();

        Network.systemRequest(UPGRADE_INFO, "{\"upgrade_url\":\"http://127.0.0.1/app\",\"whats_new\":\"Faster chats\"}");
        Host.settle();

        assertTrue(message(), message().startsWith("A new version is available."));
        assertTrue(message(), message().contains("Faster chats"));
        Host.click("Later");
        assertNull(Host.find("Later"));
        assertEquals(Boolean.TRUE, Engine.get().settings.get("appsettings/masterswitchenabled"));

        Network.systemRequest(UPGRADE_INFO, "{\"upgrade_url\":\"http://127.0.0.1/app\",\"mandatory_version\":\"2.0.0\"}");
        Host.settle();

        assertTrue(message(), message().startsWith("This version is no longer supported."));
        assertEquals(Boolean.FALSE, Engine.get().settings.get("appsettings/masterswitchenabled"));
        Host.click("Upgrade");
        List<String> opened = new ArrayList<>();
        for (Intent sent : Host.startedElsewhere()) {
            opened.add(sent.getAction() + " " + sent.getDataString());
        }
        assertTrue(opened.toString(), opened.contains(Intent.ACTION_VIEW + " http://127.0.0.1/app"));
        assertNotNull(Host.find("Upgrade"));
    }

    /** An optional upgrade with no address and no dismiss button still offers "Not now", which puts it away. */
    @Test
    public void anOptionalUpgradeWithoutAnAddressCanBePutAway() {
        Host.start();

        Network.systemRequest(UPGRADE_INFO, "{\"whats_new\":\"Faster chats\",\"show_dismiss\":0}");
        Host.settle();
        Host.click("Not now");

        assertNull(Host.find("Faster chats"));
    }
}
