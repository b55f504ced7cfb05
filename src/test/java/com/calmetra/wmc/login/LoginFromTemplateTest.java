package com.calmetra.wmc.login;

import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.utils.ConfigUtils;

import org.junit.Test;

import java.io.File;

/**
 * Login from the template: the credentials fill the template configuration, the engine registers
 * it and the login screen opens home.
 */
public class LoginFromTemplateTest extends LoginTestBase {

    @Test
    public void loginFromTemplateRegistersAndOpensHome() {
        setLoginArgument("login_mode", "TEMPLATE");

        signIn(USER, PASSWORD);

        assertTrue(new File(ConfigUtils.getConfigPath(mApp)).exists());
        assertHomeOpened();
    }
}
