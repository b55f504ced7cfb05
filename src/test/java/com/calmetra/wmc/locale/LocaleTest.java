package com.calmetra.wmc.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

/**
 * Language: the languages app_config.xml offers; the chosen one is kept and applied, none means
 * the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleTest {

    /** The job: the chosen language is stored and the app's resources use it. */
    @Test
    public void chosenLanguageIsStoredAndApplied() {
        assertEquals(Arrays.asList(new Locale("en"), new Locale("it")),
                LocaleManager.getInstance().getApplicationLanguages());

        LocaleManager.getInstance().setApplicationLanguage(new Locale("it"));

        assertEquals("it", Preferences.getApplicationLanguage());
        assertEquals("it", WmcApplication.getContext().getResources().getConfiguration().locale.getLanguage());
    }

    /** No language clears the choice, so the device language is followed. */
    @Test
    public void noLanguageFollowsTheDevice() {
        LocaleManager.getInstance().setApplicationLanguage(new Locale("it"));
        LocaleManager.getInstance().setApplicationLanguage(null);

        assertNull(Preferences.getApplicationLanguage());
    }
}
