package com.calmetra.wmc.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.welcomewizard.WelcomeWizardActivity;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Launch and provisioning through UserInput: the first launch asks for the number, the network
 * sends a one-time code, and the right code enables the service and opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    @Test
    public void rightCodeEnablesTheServiceAndOpensTheApp() {
        Activity codeScreen = ShellSteps.launchAndGiveTheNumber();
        assertTrue(codeScreen instanceof ProvisioningActivity);
        assertNotNull(Host.find("Wrong number? Change number"));
        String code = Network.receivedOtp();
        assertNotNull(code);

        Activity next = ShellSteps.send(code);

        assertEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
        assertEquals(Session.SessionState.REG_STATE_REGISTERED, SessionAPI.getSessionState());
        assertTrue(next instanceof WelcomeWizardActivity);
    }
}
