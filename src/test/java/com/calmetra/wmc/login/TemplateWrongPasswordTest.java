package com.calmetra.wmc.login;

import static org.junit.Assert.assertFalse;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.utils.ConfigUtils;

import org.junit.Test;

import java.io.File;

/**
 * Login from the template with a wrong password: the network refuses the registration and the
 * configuration made from it is removed.
 */
public class TemplateWrongPasswordTest extends LoginTestBase {

    @Test
    public void loginFromTemplateWithWrongPasswordIsRefused() {
        setLoginArgument("login_mode", "TEMPLATE");

        signIn(USER, "wrong");

        assertFalse(SessionAPI.getSessionState() == Session.SessionState.REG_STATE_REGISTERED);
        assertFalse(new File(ConfigUtils.getConfigPath(mApp)).exists());
    }
}
