package com.calmetra.wmc.login;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * HTTP client used to authenticate against the login server
 */
public class LoginHttpClient extends DefaultHttpClient {

    /**
     * Connection and read timeout, in milliseconds
     */
    private static final int TIMEOUT = 30000;

    public LoginHttpClient() {
        super();
        HttpConnectionParams.setConnectionTimeout(getParams(), TIMEOUT);
        HttpConnectionParams.setSoTimeout(getParams(), TIMEOUT);
    }
}
