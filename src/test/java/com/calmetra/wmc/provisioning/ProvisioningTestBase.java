package com.calmetra.wmc.provisioning;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.stub.ShadowCellularCallManager;
import com.dortatra.wcl.stub.ShadowPlatformService;
import com.dortatra.wcl.stub.ShadowReportManagerAPI;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.utils.PermissionUtils;

import it.fastweb.tryllo.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the provisioning tests share: the app launched with no configuration, the number typed and
 * confirmed, and the one-time code's screen shown, with the engine's states recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManagerAPI.class, ShadowReportManagerAPI.class, ShadowPlatformService.class,
        ShadowCellularCallManager.class})
public abstract class ProvisioningTestBase {

    protected Application mApp;
    private ActivityController<ProvisioningActivity> mProvisioning;
    protected final List<ServiceManagerData.State> mStates = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS);

        // Launch: the splash screen hands over to the provisioning screen
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle();
        Intent msisdnIntent = shadowOf(mApp).getNextStartedActivity();
        mProvisioning = Robolectric.buildActivity(ProvisioningActivity.class, msisdnIntent).setup();
        ServiceManagerAPI.subscribeStateChangedEvent(new ServiceManagerAPI.StateChangedEventCallback() {
            @Override
            public void onStateChanged(ServiceManagerData.State state, int reason) {
                mStates.add(state);
            }
        });

        // The user types the number and confirms it; the engine then asks for the code
        typeAndSend("3331234567");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_positive_button).performClick();
        idle();
        Intent otpIntent = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(otpIntent);
        mProvisioning.newIntent(otpIntent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected void typeAndSend(String text) {
        ProvisioningActivity activity = mProvisioning.get();
        ((TextView) activity.findViewById(R.id.input_message)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
        idle();
    }
}
