package com.calmetra.wmc.location.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.ShadowGeolocationAPI;
import com.google.maps.PlacesWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeolocationAPI.class)
public class LocationFragmentTest {

    public static class Host extends BaseActivity {
    }

    /** The job: searching a place lists the matches near the user, and picking one closes the search. */
    @Test
    public void searchListsNearbyMatchesAndPickingOneClosesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        Engine.get().reset();
        PlacesWebService.start();
        PlacesWebService.clearPlaces();
        PlacesWebService.addPlace("Galleria Vittorio Emanuele", 45.4659, 9.1900);
        PlacesWebService.addPlace("Castello Sforzesco", 45.4705, 9.1793);
        Preferences.setLastLocation(45.4641f, 9.1919f);

        Intent intent = IntentCreator.Location.startOutgoingLocationShare(RuntimeEnvironment.getApplication(),
                LocationValues.LocationMode.MODE_PLACE_ON_MAP);
        Host host = Robolectric.buildActivity(Host.class, intent).setup().get();
        LocationFragment fragment = LocationFragment.newInstance(intent);
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = (ActionBar) fragment.getView().findViewById(R.id.location_screen_actionbar_container);
        bar.getActionView("Search").performClick();
        ((EditText) bar.getCustomView().findViewById(R.id.searchview_edittext)).setText("galleria");

        ListView results = (ListView) fragment.getView().findViewById(R.id.location_screen_search_list);
        for (int i = 0; i < 100 && (results.getAdapter() == null || results.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Galleria Vittorio Emanuele", ((Place) results.getAdapter().getItem(0)).getName());

        results.getAdapter().getView(0, null, results).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, results.getVisibility());
    }
}
