package com.calmetra.wmc.login;

import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.login.ui.LoginActivity;

import org.junit.Test;

/**
 * Login from the login server: launched in SERVER mode the app opens its login screen; the server
 * answers the credentials with the user's configuration, the engine registers it and home opens.
 */
public class LoginFromServerTest extends LoginTestBase {

    @Test
    public void loginFromServerRegistersAndOpensHome() {
        assertTrue(startInLoginMode("SERVER") instanceof LoginActivity);

        assertHomeOpened(signIn(USER, PASSWORD));
    }
}
