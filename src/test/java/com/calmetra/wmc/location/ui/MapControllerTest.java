package com.calmetra.wmc.location.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.RestSteps;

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
        RestSteps.openChat("tel:+393471234567", "Where are you?");
        RestSteps.tapAction("Share");
        Activity screen = RestSteps.tap("Location");
        RestSteps.tap(screen.findViewById(R.id.slider_picker));
        assertNull(Host.find("Favourite places"));

        RestSteps.tap("Duomo di Milano");
        RestSteps.tap(screen.findViewById(R.id.location_screen_btn_favourite));
        RestSteps.typeInto(RestSteps.scrollTo("Duomo di Milano"), "Cathedral");
        RestSteps.tap("Save");
        RestSteps.tap("Favourite places");

        assertNotNull(RestSteps.scrollTo("Cathedral"));
        assertEquals(screen, Host.top());
    }
}
