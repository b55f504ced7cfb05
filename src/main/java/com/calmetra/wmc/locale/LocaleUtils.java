package com.calmetra.wmc.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.calmetra.wmc.utils.Preferences;

import java.util.Locale;

/**
 * Helper class for updating the default language of the application.
 */
public class LocaleUtils {
    /**
     * Default application's language.
     */
    public static final Locale DEFAULT_LOCALE = new Locale("en");

    /**
     * Updates the language of the application, depending on what language we want the application
     * to show and the default system language (if we don't have a language to show).
     *
     * @param context Context
     */
    public static void updateLanguage(Context context) {
        // A null context does nothing.
        if (context != null) {
            setLanguage(context.getResources());
        }
    }

    /**
     * Sets the application language.
     */
    private static void setLanguage(Resources res) {
        // The saved preference wins; without one, the device language is used.
        String language = Preferences.getApplicationLanguage();

        if (language == null) {
            language = getDeviceLocale().getLanguage();
        }

        Configuration configuration = res.getConfiguration();
        // Only the language is kept: a device locale pt_BR becomes plain "pt".
        configuration.locale = new Locale(language);

        // Mutates the configuration of these resources in place.
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }

    /**
     * Uses the system resources, which ignore the app's overridden configuration.
     */
    public static Locale getDeviceLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }
}
