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
import com.calmetra.wmc.UserInput;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Launch without any configuration: the application starts the engine, which asks for the
 * number, and the splash screen opens the provisioning screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManagerAPI.class, ShadowReportManagerAPI.class, ShadowPlatformService.class,
        ShadowCellularCallManager.class})
public class FirstLaunchTest {

    @Test
    public void firstLaunchOpensProvisioningAskingForTheNumber() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ProvisioningActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ServiceManagerData.State.STATE_CONFIGURING, ServiceManagerAPI.getState());
        assertNotNull(UserInput.getMSISDNCallback());
    }
}
