package com.calmetra.wmc.login;

import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.login.ui.LoginActivity;
import com.dortatra.wcl.stub.Network;

import it.fastweb.tryllo.R;

import org.junit.Test;

/**
 * Login from the login server: launched in SERVER mode the app opens its login screen; the server
 * answers the credentials with the user's configuration, the engine registers it and home opens
 * (the user skips the welcome wizard of the first home).
 */
public class LoginFromServerTest extends LoginTestBase {

    @Test
    public void loginFromServerRegistersAndOpensHome() {
        assertTrue(startInLoginMode("SERVER") instanceof LoginActivity);

        signIn(USER, PASSWORD);
        assertHomeOpened(Host.click(Host.top().getString(R.string.oobe_wizard_skip)));
    }

    /** A password in Cyrillic letters reaches the server as typed. */
    @Test
    public void cyrillicPasswordRegisters() {
        assertTrue(startInLoginMode("SERVER") instanceof LoginActivity);
        Network.addSubscriber(USER, "пароль2024");

        signIn(USER, "пароль2024");
        assertHomeOpened(Host.click(Host.top().getString(R.string.oobe_wizard_skip)));
    }
}
