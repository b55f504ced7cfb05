package com.calmetra.wmc.location.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortatra.wcl.Place;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.ShadowGeolocationAPI;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.PlacesWebService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeolocationAPI.class)
public class MapControllerTest {

    private static final LatLng DUOMO = new LatLng(45.4641, 9.1919);

    private List<Place> mNearby;
    private final MapControllerCallback mView = new MapControllerCallback() {
        @Override
        public GoogleMap getMap() {
            return null;
        }

        @Override
        public void onNearbyPlacesListChanged(List<Place> nearbyPlacesList) {
            mNearby = nearbyPlacesList;
        }

        @Override
        public LocationFragment getFragment() {
            return null;
        }
    };

    @Before
    public void setUp() {
        Engine.get().reset();
    }

    /** The job: a favourite place is kept by the engine, found again, and removed. */
    @Test
    public void favouritePlaceIsSavedFoundAndRemoved() {
        final int[] count = {-1};
        MapController controller = new MapController(mView, new FavoritesListLoadedCallback() {
            @Override
            public void onFavoritesListLoaded(int size) {
                count[0] = size;
            }
        });

        controller.saveFavoriteLocation(DUOMO, "Duomo", "Piazza del Duomo, Milano");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count[0]);
        assertEquals("Duomo", controller.getFavoriteLocations().get(0).getName());
        assertTrue(controller.isFavoritePlace(DUOMO, "other name"));
        assertFalse(controller.isFavoritePlace(new LatLng(1, 1), "Castello"));

        controller.removeFavoriteLocation(new LatLng(0, 0), "Duomo");
        assertEquals(0, count[0]);
        controller.updateFavoritesList(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.getFavoriteLocations().isEmpty());
    }

    /** Nearby places come from the places service around the given position, not from farther away. */
    @Test
    public void nearbyPlacesAreSearchedAroundThePosition() throws Exception {
        PlacesWebService.start();
        PlacesWebService.clearPlaces();
        PlacesWebService.addPlace("Galleria", 45.4659, 9.1900);
        PlacesWebService.addPlace("Colosseo", 41.8902, 12.4922);

        MapController controller = new MapController(mView, null);
        controller.searchNearbyPlaces(DUOMO);
        for (int i = 0; i < 1000 && mNearby == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(mNearby);
        assertEquals(1, mNearby.size());
        assertEquals("Galleria", mNearby.get(0).getName());
        assertEquals(45.4659, mNearby.get(0).getLatitude(), 1e-9);
    }
}
