package com.calmetra.wmc.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;
import com.dortatra.wcl.stub.ShadowGeolocationAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeolocationAPI.class)
public class LocationShareTest {

    private static final URI ANNA = new URI("tel:+391234567");

    @Before
    public void setUp() {
        Engine.get().reset();
    }

    /** The job: a place sent to a contact is SENT when the engine takes it, DELIVERED only when the peer says so. */
    @Test
    public void sentPlaceIsDeliveredOnlyWhenThePeerReportsIt() {
        final List<Location> changes = new ArrayList<>();
        GeolocationAPI.subscribeLocationStateChangedEventByURI(new GeolocationAPI.EventLocationStateChangedCallback() {
            @Override
            public void onEventLocationStateChanged(int shareId, Location location) {
                changes.add(location);
            }
        }, GeolocationAPI.METHOD_MESSAGE, ANNA);

        Place place = new Place();
        place.setName("Duomo");
        place.setLatitude(45.4641);
        place.setLongitude(9.1919);
        GeolocationAPI.startPlaceShare(ANNA, place, GeolocationAPI.METHOD_MESSAGE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changes.size());
        Location sent = changes.get(0);
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, sent.getState());
        assertEquals(Location.LocationType.LOC_PLACE, sent.getLocationType());
        assertEquals("Duomo", sent.getLocationLabel());
        assertFalse(sent.isIncoming());

        assertTrue(Network.reportLocation(sent.getId(), false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FileTransferInfo.State.FT_STATE_DELIVERED, changes.get(changes.size() - 1).getState());
    }

    /** A contact's shared position reaches the subscribers and stays the last location of that contact. */
    @Test
    public void receivedLocationIsTheContactsLastLocation() {
        final List<Location> incoming = new ArrayList<>();
        GeolocationAPI.subscribeIncomingLocationEvent(new GeolocationAPI.EventIncomingLocationCallback() {
            @Override
            public void onEventIncomingLocation(int shareId, Location location, int methodMask) {
                incoming.add(location);
            }
        }, GeolocationAPI.METHOD_MESSAGE);

        Network.receiveLocation(ANNA, null, 41.9, 12.5, null);
        int second = Network.receiveLocation(ANNA, null, 41.8, 12.4, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, incoming.size());
        assertTrue(incoming.get(1).isIncoming());
        assertFalse(incoming.get(1).isDisplayed());

        final List<Location> last = new ArrayList<>();
        GeolocationAPI.listLastLocations(new GeolocationAPI.LocationListCallback() {
            @Override
            public void onLocationList(List<Location> locations) {
                last.addAll(locations);
            }
        }, Collections.singletonList(ANNA), Location.LocationType.LOC_OWN_LOCATION, GeolocationAPI.METHOD_MESSAGE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, last.size());
        assertEquals(second, last.get(0).getId());

        GeolocationAPI.setLocationShareDisplayed(second);
        assertNotNull(ShadowGeolocationAPI.find(second));
        assertTrue(ShadowGeolocationAPI.find(second).isDisplayed());
    }
}
