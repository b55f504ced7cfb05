package com.calmetra.wmc.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's account authenticator to the system's account manager.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
