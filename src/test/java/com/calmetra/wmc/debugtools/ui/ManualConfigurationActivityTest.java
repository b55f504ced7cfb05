package com.calmetra.wmc.debugtools.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.SplashScreenActivity;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualConfigurationActivityTest {

    /**
     * With a configuration the engine can't read, the start says the service could not
     * start; Settings opens the manual configuration, where the user picks a server's
     * configuration, fills it in and applies it, and the engine starts with it.
     */
    @Test
    public void savedManualConfigurationStartsTheEngine() throws Exception {
        Network.sendConfiguration("not a configuration document");
        Network.addSubscriber("+393331234567", "secret");
        assertTrue(Host.start() instanceof SplashScreenActivity);

        Host.click("Settings");
        Host.settle();
        UserSteps.tap("None");
        UserSteps.tap("local");
        UserSteps.type("Phone number", "+393331234567");
        UserSteps.type("User name", "+393331234567");
        UserSteps.type("Password", "secret");
        UserSteps.tap("Apply");
        Host.settle();

        assertEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
        assertEquals(Session.SessionState.REG_STATE_REGISTERED, SessionAPI.getSessionState());
        assertEquals("tel:+393331234567", ConfigAPI.getConfiguration().getString(
                "/application/public_user_identity_list/public_user_identity", null));
        assertFalse(Host.top() instanceof SplashScreenActivity);
    }
}
