package com.calmetra.wmc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.utils.ConfigUtils;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Login from the template: signed out from Settings, the user is unregistered on the login screen
 * and signs in again; the credentials fill the template configuration, the engine registers it
 * and home opens on the empty Recent tab.
 */
public class LoginFromTemplateTest extends LoginTestBase {

    @Test
    public void loginFromTemplateRegistersAndOpensHome() {
        startInLoginMode("TEMPLATE");
        ShellSteps.openSettings("More", "Sign out");
        assertEquals(Session.SessionState.REG_STATE_IDLE, SessionAPI.getSessionState());

        assertHomeOpened(signIn(USER, PASSWORD));
        assertTrue(new File(ConfigUtils.getConfigPath(RuntimeEnvironment.getApplication())).exists());
        assertNotNull(Host.find("No conversations yet"));
    }

    /** A password with dollar signs goes into the configuration as typed. */
    @Test
    public void passwordWithDollarSignsRegisters() {
        startInLoginMode("TEMPLATE");
        Network.addSubscriber(USER, "pa$$word");
        ShellSteps.openSettings("More", "Sign out");

        assertHomeOpened(signIn(USER, "pa$$word"));
    }
}
