package com.calmetra.wmc.themes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.ui.SettingsAboutActivity;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import it.fastweb.tryllo.R;

/**
 * Themes: the themes app_config.xml offers, the first by default, the chosen one applied to the
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    @Before
    public void setUp() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        ModuleManager.getInstance();
        // The modules bind their settings in the background once the application starts.
        for (int i = 0; i < 1000 && !isShown("settings_appearance", "setting_themes"); i++) {
            Thread.sleep(50);
        }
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

    /** The job: choosing "Dark" in the settings restyles the screen with the dark theme. */
    @Test
    public void choosingDarkInTheSettingsRestylesTheScreen() {
        assertEquals("Light", ThemesManager.getInstance().getCurrentTheme());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsListActivity.class)
                .putExtra("it.fastweb.tryllo.intent.extra.EXTRA_SETTINGS_PARENT_ID", "settings_appearance");
        ActivityController<SettingsListActivity> controller =
                Robolectric.buildActivity(SettingsListActivity.class, intent).setup();
        settle();
        assertEquals(R.color.theme_text, BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor));

        String title = controller.get().getString(R.string.settings_title_setting_themes);
        ListView settings = (ListView) controller.get().findViewById(R.id.lv_settings);
        ListAdapter rows = settings.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, settings);
            if (title.equals(((TextView) row.findViewById(R.id.tv_settings_row_title)).getText().toString())) {
                row.performClick();
            }
        }
        settle();
        ListView choices = (ListView) DialogManager.getDialog("setting_themes").getView().findViewById(R.id.list);
        choices.performItemClick(null, 1, 1);
        settle();

        assertEquals("Dark", ThemesManager.getInstance().getCurrentTheme());
        assertEquals(R.style.AppTheme_Dark, ThemesManager.getInstance().getApplicationThemeId());
        Robolectric.buildActivity(SettingsAboutActivity.class).setup();
        assertEquals(R.color.theme_dark_text, BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor));
    }
}
