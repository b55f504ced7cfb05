package com.calmetra.wmc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.stub.Network;
import com.dortatra.wcl.stub.ShadowCellularCallManager;
import com.dortatra.wcl.stub.ShadowPlatformService;
import com.dortatra.wcl.stub.ShadowReportManagerAPI;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.debugtools.ui.ManualConfigurationActivity;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Manual login: the user fills the fields of a configuration from the assets, the application
 * saves it and reloads it, and the engine registers the identity it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowServiceManagerAPI.class, ShadowReportManagerAPI.class, ShadowPlatformService.class,
        ShadowCellularCallManager.class})
public class ManualLoginTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void collectEditTexts(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void manualConfigurationRegistersTheIdentityItNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Network.addSubscriber("+393331234567", "secret");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        idle();
        Robolectric.buildService(JoynService.class).create();
        Preferences.setLastServer("config_local.xml");

        ActivityController<ManualConfigurationActivity> controller = Robolectric.buildActivity(
                ManualConfigurationActivity.class, IntentCreator.Config.openSettingsManualLogin(app)).setup();
        idle();
        ManualConfigurationActivity activity = controller.get();
        List<EditText> fields = new ArrayList<>();
        collectEditTexts(activity.findViewById(R.id.fragment_manual_login_linear_layout_inputs), fields);
        assertEquals(3, fields.size());
        fields.get(0).setText("+393331234567");
        fields.get(1).setText("+393331234567");
        fields.get(2).setText("secret");

        activity.findViewById(R.id.fragment_manual_login_btn_apply).performClick();
        File config = new File(ConfigUtils.getConfigPath(app));
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        controller.pause();
        idle();

        assertTrue(new String(Files.readAllBytes(config.toPath()), "UTF-8").contains("tel:+393331234567"));
        assertEquals(Session.SessionState.REG_STATE_REGISTERED, SessionAPI.getSessionState());
    }
}
