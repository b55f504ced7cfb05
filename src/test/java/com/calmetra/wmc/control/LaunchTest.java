package com.calmetra.wmc.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.UserInput;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Launch: the application starts the engine and the splash screen opens provisioning or home.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS);
    }

    private Intent launch() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOpensProvisioningAskingForTheNumber() {
        Intent next = launch();

        assertNotNull(next);
        assertEquals(ProvisioningActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ServiceManagerData.State.STATE_CONFIGURING, ServiceManagerAPI.getState());
        assertNotNull(UserInput.getMSISDNCallback());
    }

    @Test
    public void launchWithProvisionedNumberOpensHome() {
        mApp.getSharedPreferences("wcl_engine", 0).edit().putString("provisioned_msisdn", "+393331234567").commit();

        Intent next = launch();

        assertEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
        assertNotNull(next);
        assertEquals(TabNavActivity.class.getName(), next.getComponent().getClassName());
    }
}
