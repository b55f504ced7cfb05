package com.calmetra.wmc.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Themes: the themes app_config.xml offers in Settings > Appearance, the chosen one applied to the
 * screen, which comes back with its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /** Choosing "Dark" restyles the home, which still lists the settings. */
    @Test
    public void choosingDarkRestylesTheHomeAndKeepsTheSettings() {
        Activity home = Host.start();
        ShellSteps.openSettings("Appearance", "Theme");
        assertNotNull(Host.find("Light"));

        Activity restyled = Host.click("Dark");

        assertNotSame(home, restyled);
        assertEquals(0xFF000000, ((ColorDrawable) restyled.getWindow().getDecorView().getBackground()).getColor());
        assertNotNull(Host.find("Theme"));
        assertNotNull(Host.find("Language"));
    }
}
