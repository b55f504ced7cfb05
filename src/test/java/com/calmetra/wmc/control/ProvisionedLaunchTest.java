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
import com.dortatra.wcl.stub.ShadowCellularCallManager;
import com.dortatra.wcl.stub.ShadowPlatformService;
import com.dortatra.wcl.stub.ShadowReportManagerAPI;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Launch of an application provisioned earlier: the engine enables the service and the splash
 * screen opens home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManagerAPI.class, ShadowReportManagerAPI.class, ShadowPlatformService.class,
        ShadowCellularCallManager.class})
public class ProvisionedLaunchTest {

    @Test
    public void launchWithProvisionedNumberOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // What the engine kept from an earlier provisioning
        app.getSharedPreferences("wcl_engine", 0).edit().putString("provisioned_msisdn", "+393331234567").commit();

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TabNavActivity.class.getName(), next.getComponent().getClassName());
    }
}
