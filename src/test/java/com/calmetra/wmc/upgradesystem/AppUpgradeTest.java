package com.calmetra.wmc.upgradesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.settings.ui.SettingsAboutActivity;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.api.eucr.EUCRAPI;
import com.dortatra.wcl.stub.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import it.fastweb.tryllo.R;

/**
 * Upgrade notice: the network's upgrade information reaches the user; a mandatory upgrade also
 * turns the service off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

    private static final String UPGRADE_INFO = "urn:wit:rcs:upgrade-info";

    @Before
    public void setUp() throws ReflectiveOperationException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        // A fresh engine, no stored upgrade or queued dialog, and a manager subscribed to the engine
        // (static state outlives a test).
        Engine.get().reset();
        Preferences.setAppUpgradeJSON("");
        Field queue = DialogManager.class.getDeclaredField("mPriorityQueue");
        queue.setAccessible(true);
        ((java.util.List<?>) queue.get(null)).clear();
        Field instance = AppUpgradeManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppUpgradeManager.getInstance();
        Robolectric.buildActivity(SettingsAboutActivity.class).setup();
        settle();
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The job: an optional upgrade is offered in a dialog, the service stays on. */
    @Test
    public void optionalUpgradeIsOffered() {
        EUCRAPI.deliverSystemRequest(UPGRADE_INFO, "{\"upgrade_url\":\"http://127.0.0.1/app\",\"whats_new\":\"Faster chats\"}");
        settle();

        CustomDialogFragment dialog = DialogManager.getDialog("app_upgrade");
        assertNotNull(dialog);
        String message = ((TextView) dialog.getView().findViewById(R.id.tv_custom_dialog_message)).getText().toString();
        assertTrue(message, message.startsWith(RuntimeEnvironment.getApplication().getString(R.string.app_upgrade_optional_message)));
        assertTrue(message, message.contains("Faster chats"));
        assertTrue(Preferences.isMasterSwitchEnabled());
    }

    /** A mandatory upgrade (a version above the installed one) turns the service off in the engine. */
    @Test
    public void mandatoryUpgradeTurnsTheServiceOff() {
        EUCRAPI.deliverSystemRequest(UPGRADE_INFO, "{\"upgrade_url\":\"http://127.0.0.1/app\",\"mandatory_version\":\"2.0.0\"}");
        settle();

        assertNotNull(DialogManager.getDialog("app_upgrade"));
        assertFalse(Preferences.isMasterSwitchEnabled());
        assertTrue(Preferences.getIsAppLocked());
        assertEquals(Boolean.FALSE, Engine.get().settings.get("appsettings/masterswitchenabled"));
    }

    /** Dismissing an optional upgrade means it is not offered again. */
    @Test
    public void dismissedOptionalUpgradeIsNotOfferedAgain() {
        EUCRAPI.deliverSystemRequest(UPGRADE_INFO, "{\"upgrade_url\":\"http://127.0.0.1/app\"}");
        settle();
        DialogManager.getDialog("app_upgrade").getView().findViewById(R.id.tv_negative_button).performClick();
        settle();
        assertNull(DialogManager.getDialog("app_upgrade"));

        AppUpgradeManager.getInstance().showUpdateDialog();
        settle();

        assertNull(DialogManager.getDialog("app_upgrade"));
    }
}
