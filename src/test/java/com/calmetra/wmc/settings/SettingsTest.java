package com.calmetra.wmc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.exception.SettingNotFoundException;
import com.calmetra.wmc.settings.ui.SettingsAboutActivity;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Utils;
import com.dortatra.wcl.stub.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/**
 * Settings: the tree of app_config.xml with the actions of SettingsInitializer, each value read and
 * written through the engine's settings; about; chat background.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String EXTRA_PARENT = "it.fastweb.tryllo.intent.extra.EXTRA_SETTINGS_PARENT_ID";

    @Before
    public void setUp() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        // Reading the modules builds the settings; their actions are set up in the background.
        ModuleManager.getInstance();
        // The modules bind their settings in the background once the application starts.
        for (int i = 0; i < 100 && !isShown("settings_messaging", "setting_notification_displayed_chat"); i++) {
            Thread.sleep(50);
        }
        settle();
    }

    private static boolean isShown(String group, String id) {
        if (!SettingsManager.getInstance().isReady()) {
            return false;
        }
        try {
            for (BaseSetting setting : SettingsManager.getInstance().getSettingsAvailable(group)) {
                if (id.equals(setting.getId())) {
                    return true;
                }
            }
        } catch (RuntimeException notYetBound) {
            // The group shows once one of its settings is bound
        }
        return false;
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The row of the settings list whose title is title, as the list's adapter builds it. */
    private static View row(Activity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.lv_settings);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView tvTitle = (TextView) row.findViewById(R.id.tv_settings_row_title);
            if (tvTitle != null && title.equals(tvTitle.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No settings row titled " + title);
    }

    /** The job: a toggle changed on screen goes to the engine and reads back after recreation. */
    @Test
    public void toggleIsWrittenToTheEngineAndReadBackAfterRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsListActivity.class)
                .putExtra(EXTRA_PARENT, "settings_messaging");
        ActivityController<SettingsListActivity> controller =
                Robolectric.buildActivity(SettingsListActivity.class, intent).setup();
        settle();
        String title = controller.get().getString(R.string.settings_title_setting_notification_displayed_chat);

        CheckBox toggle = (CheckBox) row(controller.get(), title).findViewById(R.id.cb_settings_row_mark);
        boolean before = toggle.isChecked();
        toggle.performClick();
        settle();

        assertEquals(!before, Engine.get().settings.get("appsettings/sendimdisplaynotificationenabled"));

        controller.recreate();
        settle();
        CheckBox again = (CheckBox) row(controller.get(), title).findViewById(R.id.cb_settings_row_mark);
        assertEquals(!before, again.isChecked());
    }

    /** The root list shows the groups of the config; a disabled setting is never offered. */
    @Test
    public void treeComesFromTheAppConfig() {
        List<String> root = new ArrayList<>();
        for (BaseSetting setting : SettingsManager.getInstance().getSettingsAvailable("")) {
            root.add(setting.getId());
        }
        assertTrue(root.toString(), root.contains("settings_messaging"));
        assertTrue(root.toString(), root.contains("settings_appearance"));
        assertTrue(root.toString(), root.contains("settings_notifications"));

        BaseSetting serviceStatus = SettingsManager.getInstance().getSetting("setting_service_status");
        assertNotNull(serviceStatus);
        assertFalse(serviceStatus.isAvailable());
        for (BaseSetting setting : SettingsManager.getInstance().getSettingsAvailable("settings_others")) {
            assertFalse("setting_service_status".equals(setting.getId()));
        }
    }

    /** Binding a setting the config does not hold is refused. */
    @Test(expected = SettingNotFoundException.class)
    public void unknownSettingIsRefused() {
        SettingsManager.getInstance().bindSetting("no_such_setting");
    }

    /** The about screen names the application and its version. */
    @Test
    public void aboutShowsNameAndVersion() {
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class).setup().get();
        settle();

        assertEquals(about.getString(R.string.app_name),
                ((TextView) about.findViewById(R.id.tv_about_app_name)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.tv_about_version)).getText().toString()
                .contains(Utils.getAppVersionName()));
    }

    /** A picture chosen as chat background is stored as the default background. */
    @Test
    public void chosenPictureBecomesTheChatBackground() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TabNavActivity home = Robolectric.buildActivity(TabNavActivity.class).setup().get();
        settle();

        home.onActivityResult(38, Activity.RESULT_OK,
                new Intent().putExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE", Uri.fromFile(picture)));
        settle();

        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chat_backgrounds/default_background");
        assertTrue(stored.exists());
        assertTrue(stored.length() > 0);
    }
}
