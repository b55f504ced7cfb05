// Engine stand-in: Android 5.0 checks.
package com.dortatra.wcl.util;

import android.os.Build;

/**
 * Engine stand-in: Android 5.0 checks.
 */
public class LollipopHelper {

    public static boolean supportsLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
