package com.calmetra.wmc.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Language: the languages app_config.xml offers in Settings > Appearance; the chosen one is
 * applied to the screen, which comes back with its settings; the device's language is offered too.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleTest {

    /**
     * Choosing Italian shows the app's own texts in Italian (the empty Recent list), and
     * choosing English brings English back.
     */
    @Test
    public void chosenLanguageShowsTheAppsTextsInIt() {
        Host.start();
        ShellSteps.openSettings("Appearance", "Language");
        assertNotNull(Host.find("Device language"));

        Activity shown = Host.click("Italian");

        assertEquals("it", shown.getResources().getConfiguration().getLocales().get(0).getLanguage());
        ShellSteps.tap("Recenti");
        assertNotNull(Host.find("Ancora nessuna conversazione"));

        ShellSteps.tap("Altro");
        ShellSteps.tap("Aspetto");
        ShellSteps.tap("Lingua");
        Host.click("Inglese");
        ShellSteps.tap("Recent");
        assertNotNull(Host.find("No conversations yet"));
    }
}
