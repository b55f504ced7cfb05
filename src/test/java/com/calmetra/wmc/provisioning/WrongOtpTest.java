/*
 * Drives provisioning up to the code screen, sends a code that differs from the one the network
 * stub issued, and checks that the service stays off and that the error leads back to the number
 * screen.
 */
package com.calmetra.wmc.provisioning;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Provisioning through UserInput: a wrong one-time code is refused and the number is asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongOtpTest {

    @Test
    public void wrongCodeIsRefusedAndTheNumberAskedAgain() {
        ShellSteps.launchAndGiveTheNumber();
        // Guarantees a mismatch without knowing the issued code: "111111" when the stub sent
        // "000000", otherwise "000000".
        String wrong = "000000".equals(Network.receivedOtp()) ? "111111" : "000000";

        Activity shown = ShellSteps.send(wrong);

        // Any state but enabled passes, since only "not enabled" is required.
        assertNotEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
        assertTrue(shown instanceof ProvisioningActivity);
        assertNotNull(Host.find("Unable to register"));
        // Change on the error leads back to the number entry screen.
        Host.click("Change");
        assertNotNull(Host.find("Enter your phone number"));
    }
}
