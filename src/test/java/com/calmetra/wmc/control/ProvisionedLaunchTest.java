package com.calmetra.wmc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.TabNavActivity;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Launch of an application provisioned earlier: the splash screen opens home with the service on,
 * asking nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisionedLaunchTest {

    @Test
    public void launchAfterProvisioningOpensHome() {
        Host.start();

        assertTrue(ShellSteps.relaunch() instanceof TabNavActivity);
        assertEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
    }
}
