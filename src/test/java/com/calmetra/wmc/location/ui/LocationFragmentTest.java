/*
 * Searches for places from the location screen and shares the match that is picked. The test opens
 * the search in the action bar, types into the custom view's edit text and taps the Galleria
 * Vittorio Emanuele II result. It then checks that the result list is gone and no empty-result
 * text remains. Finally, Share must send that label with latitude 45.4659, to within 1e-4.
 */
package com.calmetra.wmc.location.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.dortatra.wcl.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {

    /**
     * Searching places lists the matches near the user; picking one closes the search
     * (no "No places found" left over the map) and makes it the place Share sends.
     */
    @Test
    public void searchedPlaceIsPickedOnTheMap() {
        Host.start();
        UserSteps.openChat("tel:+393471234567", "Where are you?");
        UserSteps.tapAction("Share");
        Activity screen = UserSteps.tap("Location");
        UserSteps.tapAction("Search");
        // The search field lives in the action bar's custom view, so it is reached through the bar
        // container and not found directly on the screen.
        ActionBar bar = (ActionBar) screen.findViewById(R.id.location_screen_actionbar_container);
        UserSteps.typeInto(bar.getCustomView().findViewById(R.id.searchview_edittext), "galleria");

        UserSteps.tap("Galleria Vittorio Emanuele II");
        assertEquals(View.GONE, screen.findViewById(R.id.location_screen_search_list).getVisibility());
        assertNull(Host.find("No places found"));
        UserSteps.tapAction("Share");
        Location sent = UserSteps.lastLocation();
        assertEquals("Galleria Vittorio Emanuele II", sent.getLocationLabel());
        assertEquals(45.4659, sent.getLatitude(), 1e-4);
    }
}
