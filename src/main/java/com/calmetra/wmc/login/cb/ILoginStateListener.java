package com.calmetra.wmc.login.cb;

/**
 * Callback interface to receive Login actions
 *
 */
public interface ILoginStateListener {

	/**
	 * Called after reception of RCS Login succeeded
	 *
	 * @param reason reason of login success
	 */
	void onLoginSucceeded(String reason);

	/**
	 * Called when the login failed
	 *
	 * @param errorCode Error code
	 * @param erroMessage Error message
	 */
	void onLoginFailed(int errorCode, String erroMessage);

}
