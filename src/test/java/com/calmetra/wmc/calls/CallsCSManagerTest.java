package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.calls.ui.CallCSOverlayService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The overlay shown over the device's cellular calls, which offers chat and shares with the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsCSManagerTest {

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        // The user let the app draw over other apps
        ShadowSettings.setCanDrawOverlays(true);
        CallsCSManager.getInstance();
        settle();
    }

    /** The job: an incoming cellular call shows the overlay, and it goes once the call ends. */
    @Test
    public void overlayFollowsCellularCall() {
        Network.csCall(ANNA, true);
        settle();
        assertTrue(CallsCSManager.getInstance().isOnCsCall());
        Intent overlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(overlay);
        assertEquals(CallCSOverlayService.class.getName(), overlay.getComponent().getClassName());

        Network.csCallConnected(ANNA);
        settle();
        Network.csCallEnds(ANNA);
        settle();
        assertFalse(CallsCSManager.getInstance().isOnCsCall());
    }
}
