/*
 * Contract for starting a login that reports its outcome through a listener.
 */
package com.calmetra.wmc.login;

import android.app.Activity;

import com.calmetra.wmc.login.cb.ILoginStateListener;

public interface ILoginManager {

	void login(Activity activity, ILoginStateListener cb, String... data);

}
