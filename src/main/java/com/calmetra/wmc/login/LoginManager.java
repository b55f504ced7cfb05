/*
 * Lazily creates one process-wide ILoginManager chosen by the Login module's login_mode argument:
 * SERVER gives the server implementation, any other mode the manual one. Double-checked locking on
 * the volatile field ensures concurrent first calls create only one instance.
 */
package com.calmetra.wmc.login;

import com.calmetra.wmc.login.ui.LoginActivity;
import com.calmetra.wmc.modules.ModuleManager;

public abstract class LoginManager {

	private static volatile ILoginManager sInstance;

	public static ILoginManager getInstance() {
		makeInstance();
		return sInstance;
	}

	private static void makeInstance() {
		if (sInstance == null) {
			synchronized (LoginManager.class) {
				if (sInstance == null) {
                    LoginActivity.LoginMode loginMode = LoginActivity.LoginMode.fromString(ModuleManager.getInstance().getStringArgument("Login", "login_mode"));
					switch (loginMode) {
						case SERVER:
							sInstance = new ServerLoginManagerImpl();
							break;
                        default:
							sInstance = new ManualLoginManagerImpl();
							break;
					}
				}
			}
		}
	}

}
