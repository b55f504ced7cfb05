/*
 * Receives two places from a contact in an open chat and follows one of them to the map and on to
 * navigation. After both arrive, the chat must show no low-storage warning and must list them.
 * Tapping the map picture beside the second place opens the location screen, which shows the
 * sender's number. The navigate button then starts an outside intent with that place's coordinates
 * while the location screen stays on top.
 */
package com.calmetra.wmc.location.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /**
     * The places a contact sends show in the chat (no storage warning); a tap opens one on
     * the map as the contact's place, and Navigate hands it to the phone's navigation app.
     */
    @Test
    public void receivedPlaceOpensOnTheMapAndNavigates() throws Exception {
        Host.start();
        UserSteps.openChat("tel:+393471234567", "Meet me here");
        Network.receiveLocation(new URI("tel:+393471234567"), null, 45.4641, 9.1919, "Duomo di Milano");
        Network.receiveLocation(new URI("tel:+393471234567"), null, 45.4705, 9.1793, "Castello Sforzesco");
        Host.settle();
        assertNull(Host.find("Low storage space"));
        assertNotNull(UserSteps.scrollTo("Duomo di Milano"));
        // The lookup finds the map picture in the row labelled Castello Sforzesco, so the screen
        // opened is for 45.4705, 9.1793, the pair the navigation URI must carry.
        LocationActivity screen = (LocationActivity) UserSteps.tap(UserSteps.beside("Castello Sforzesco", R.id.imageStaticMap));
        assertNotNull(UserSteps.scrollTo("+393471234567"));

        UserSteps.tap(screen.findViewById(R.id.location_screen_btn_navigate));
        List<Intent> sent = Host.startedElsewhere();
        assertEquals("google.navigation:q=45.4705,9.1793", sent.get(sent.size() - 1).getDataString());
        assertTrue(screen == Host.top());
    }
}
