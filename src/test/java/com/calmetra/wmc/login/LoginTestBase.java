package com.calmetra.wmc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.ModuleManager;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.stub.Network;

import it.fastweb.tryllo.R;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the login tests share: the app started in a login mode with a subscriber the network
 * knows, and the user signing in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {

    public static final String USER = "+393331234567";
    public static final String PASSWORD = "secret";

    /**
     * The operator's login mode for the Login module (app_config.xml offers MANUAL, which has no
     * login screen; set before the app reads it), a subscriber the network knows, and the app
     * launched ({@link Host#start}). Returns the screen it stops on.
     */
    public static Activity startInLoginMode(String mode) {
        for (Module module : ModuleManager.getInstance().getModules()) {
            if (module.getName().equals("Login")) {
                module.addArgument("login_mode", mode);
            }
        }
        Network.addSubscriber(USER, PASSWORD);
        return Host.start();
    }

    /** Types the user name and password on the login screen and presses Sign in. */
    public static Activity signIn(String user, String password) {
        ((EditText) Host.top().findViewById(R.id.etUsername)).setText(user);
        ((EditText) Host.top().findViewById(R.id.etPassword)).setText(password);
        return Host.click(Host.top().getString(R.string.login_sign_in));
    }

    protected static void assertHomeOpened(Activity shown) {
        assertEquals(Session.SessionState.REG_STATE_REGISTERED, SessionAPI.getSessionState());
        assertTrue(String.valueOf(shown), shown instanceof TabNavActivity);
    }
}
