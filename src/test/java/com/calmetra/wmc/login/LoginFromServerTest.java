package com.calmetra.wmc.login;

import com.dortatra.wcl.stub.Network;

import org.junit.Test;

/**
 * Login from the login server: the server answers the credentials with the user's configuration,
 * the engine registers it and the login screen opens home.
 */
public class LoginFromServerTest extends LoginTestBase {

    @Test
    public void loginFromServerRegistersAndOpensHome() throws Exception {
        setLoginArgument("login_mode", "SERVER");
        setLoginArgument("config_server_url", Network.startLoginServer());

        signIn(USER, PASSWORD);

        assertHomeOpened();
    }
}
