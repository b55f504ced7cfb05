// Engine stand-in: the engine's own preferences.
package com.dortatra.wcl.util;

import android.content.Context;

/**
 * Engine stand-in: the engine's own preferences.
 */
public class COMLibPreferences {

    public static final String PREFERENCES_LAST_NETWORKOPERATOR = "last_network_operator";
    public static final String PREFERENCES_LAST_USER_DATABASE = "last_user_database";

    private static final String FILE = "comlib_preferences";

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
