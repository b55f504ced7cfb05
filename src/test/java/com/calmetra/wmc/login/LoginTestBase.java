package com.calmetra.wmc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.stub.Network;
import com.dortatra.wcl.stub.ShadowCellularCallManager;
import com.dortatra.wcl.stub.ShadowPlatformService;
import com.dortatra.wcl.stub.ShadowReportManagerAPI;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;

import it.fastweb.tryllo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * What the login tests share: the app started with its engine, a subscriber the network knows,
 * the Login module's arguments put back after each test, and signing in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManagerAPI.class, ShadowReportManagerAPI.class, ShadowPlatformService.class,
        ShadowCellularCallManager.class})
public abstract class LoginTestBase {

    protected static final String USER = "+393331234567";
    protected static final String PASSWORD = "secret";

    protected Application mApp;
    private final Map<String, String> mSavedArguments = new HashMap<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS);
        // The engine starts with the application, before any login
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle();
        shadowOf(mApp).clearNextStartedActivities();
        Network.addSubscriber(USER, PASSWORD);
    }

    @After
    public void restoreArguments() {
        for (Map.Entry<String, String> argument : mSavedArguments.entrySet()) {
            loginModule().getArguments().put(argument.getKey(), argument.getValue());
        }
    }

    private static Module loginModule() {
        for (Module module : ModuleManager.getInstance().getModules()) {
            if (module.getName().equals("Login")) {
                return module;
            }
        }
        throw new AssertionError("app_config.xml has no Login module");
    }

    protected void setLoginArgument(String name, String value) {
        if (!mSavedArguments.containsKey(name)) {
            mSavedArguments.put(name, loginModule().getArguments().get(name));
        }
        loginModule().addArgument(name, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected Activity signIn(String user, String password) {
        Activity login = Robolectric.buildActivity(com.calmetra.wmc.login.ui.LoginActivity.class,
                IntentCreator.Login.openLoginScreen(mApp)).setup().get();
        idle();
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btSignIn).performClick();
        idle();
        return login;
    }

    protected void assertHomeOpened() {
        assertEquals(Session.SessionState.REG_STATE_REGISTERED, SessionAPI.getSessionState());
        Intent home = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(TabNavActivity.class.getName(), home.getComponent().getClassName());
    }
}
