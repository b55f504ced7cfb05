package com.calmetra.wmc.location.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /**
     * The map screen needs the Play services host to draw the map; this machine has none, so the
     * screen says there is no map and closes instead of showing an empty one.
     */
    @Test
    public void withoutPlayServicesTheMapScreenSaysSoAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        Intent intent = IntentCreator.Location.startOutgoingLocationShare(app, LocationValues.LocationMode.MODE_CURRENT_LOCATION);

        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.location_no_map), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
