package com.calmetra.wmc.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.TabNavActivity;

import org.junit.Test;

/**
 * Provisioning through UserInput: the engine asks for the number, the network sends a one-time
 * code, and the right code enables the service and opens home.
 */
public class ProvisioningTest extends ProvisioningTestBase {

    @Test
    public void rightCodeEnablesTheServiceAndOpensHome() {
        String code = Network.receivedOtp();
        assertNotNull(code);

        typeAndSend(code);

        assertEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
        assertTrue(mStates.contains(ServiceManagerData.State.STATE_ENABLED));
        assertEquals(Session.SessionState.REG_STATE_REGISTERED, SessionAPI.getSessionState());
        Intent home = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(TabNavActivity.class.getName(), home.getComponent().getClassName());
    }
}
