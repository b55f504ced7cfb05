package com.calmetra.wmc.login;

import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.utils.ConfigUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Login from the template: signed out from Settings, the user signs in again; the credentials
 * fill the template configuration, the engine registers it and home opens.
 */
public class LoginFromTemplateTest extends LoginTestBase {

    @Test
    public void loginFromTemplateRegistersAndOpensHome() {
        startInLoginMode("TEMPLATE");
        ShellSteps.openSettings("More", "Sign out");

        assertHomeOpened(signIn(USER, PASSWORD));
        assertTrue(new File(ConfigUtils.getConfigPath(RuntimeEnvironment.getApplication())).exists());
    }
}
