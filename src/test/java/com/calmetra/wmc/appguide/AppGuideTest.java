package com.calmetra.wmc.appguide;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App guide: a screen's guides are shown over it until they have been seen; Settings > More (Others) >
 * App guide shows them again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppGuideTest {

    private static final String PEER = "+393471112222";
    private static final String SHARE_GUIDE = "Share files, places and more";

    private static void openTheChat() {
        ShellSteps.tap("Hello there");
    }

    private static void backHome() {
        Host.top().onBackPressed();
        Host.settle();
    }

    /** The first chat with an RCS user shows its guides until touched; the settings bring them back. */
    @Test
    public void chatGuidesShowUntilSeenAndComeBackFromTheSettings() {
        Host.start();
        Network.peerCapabilities(PEER, "RCSEENABLED", "RCSIM", "RCSIM-FT", "IPCALL", "VIDEO");
        Network.incomingChatMessage(new URI(PEER), "Hello there");
        Host.settle();

        openTheChat();
        assertNotNull(Host.find(SHARE_GUIDE));
        ShellSteps.touch(SHARE_GUIDE);
        assertNull(Host.find(SHARE_GUIDE));
        backHome();
        openTheChat();
        assertNull(Host.find(SHARE_GUIDE));

        backHome();
        ShellSteps.openSettings("More", "App guide");
        Host.click("OK");
        Host.click("Recent");
        openTheChat();
        assertNotNull(Host.find(SHARE_GUIDE));
    }
}
