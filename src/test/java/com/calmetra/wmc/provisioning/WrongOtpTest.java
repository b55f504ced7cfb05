package com.calmetra.wmc.provisioning;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.UserInput;

import org.junit.Test;

/**
 * Provisioning through UserInput: a wrong one-time code is refused and the engine asks for the
 * number again, as a retry.
 */
public class WrongOtpTest extends ProvisioningTestBase {

    @Test
    public void wrongCodeIsRefusedAndTheNumberAskedAgain() {
        String wrong = "000000".equals(Network.receivedOtp()) ? "111111" : "000000";

        typeAndSend(wrong);

        assertNotEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
        assertNotEquals(Session.SessionState.REG_STATE_REGISTERED, SessionAPI.getSessionState());
        assertNotNull(UserInput.getMSISDNCallback());
        assertTrue(UserInput.isMSISDNRetry());
    }
}
