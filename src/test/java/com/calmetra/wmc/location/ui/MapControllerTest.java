/*
 * Saves a picked place as a favourite under a name the user types, then finds it in the favourites
 * list. The test checks that the list is absent at first, picks Duomo di Milano and taps the
 * favourite button. It then types Cathedral into the field it finds by scrolling to the place's
 * name, and saves.
 */
package com.calmetra.wmc.location.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class MapControllerTest {

    /**
     * A place picked on the location screen is saved as a favourite under the name the
     * user gives, and Favourite places lists it.
     */
    @Test
    public void pickedPlaceIsSavedAsAFavourite() {
        Host.start();
        UserSteps.openChat("tel:+393471234567", "Where are you?");
        UserSteps.tapAction("Share");
        Activity screen = UserSteps.tap("Location");
        UserSteps.tap(screen.findViewById(R.id.slider_picker));
        assertNull(Host.find("Favourite places"));

        UserSteps.tap("Duomo di Milano");
        UserSteps.tap(screen.findViewById(R.id.location_screen_btn_favourite));
        UserSteps.typeInto(UserSteps.scrollTo("Duomo di Milano"), "Cathedral");
        UserSteps.tap("Save");
        UserSteps.tap("Favourite places");

        assertNotNull(UserSteps.scrollTo("Cathedral"));
        // Listing the favourites keeps the same location screen on top; no other screen opens.
        assertEquals(screen, Host.top());
    }
}
