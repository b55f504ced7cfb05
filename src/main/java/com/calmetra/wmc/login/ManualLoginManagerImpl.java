/*
 * Login implementation whose login does nothing, so the listener is never called.
 */
package com.calmetra.wmc.login;

import android.app.Activity;

import com.calmetra.wmc.login.cb.ILoginStateListener;

public class ManualLoginManagerImpl implements ILoginManager {

	@Override
	public void login(Activity activity, ILoginStateListener cb, String... data) {
	}

}
