package com.calmetra.wmc.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.login.ui.LoginActivity;
import com.calmetra.wmc.utils.ConfigUtils;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Login from the template with a wrong password: the network refuses the registration, the
 * configuration made from it is removed and the user stays on the login screen.
 */
public class TemplateWrongPasswordTest extends LoginTestBase {

    @Test
    public void loginFromTemplateWithWrongPasswordIsRefused() {
        startInLoginMode("TEMPLATE");
        ShellSteps.openSettings("More", "Sign out");

        assertTrue(signIn(USER, "wrong") instanceof LoginActivity);
        assertFalse(SessionAPI.getSessionState() == Session.SessionState.REG_STATE_REGISTERED);
        assertFalse(new File(ConfigUtils.getConfigPath(RuntimeEnvironment.getApplication())).exists());
    }
}
