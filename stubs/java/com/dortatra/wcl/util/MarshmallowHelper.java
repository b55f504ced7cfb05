// Engine stand-in: Android 6.0 checks.
package com.dortatra.wcl.util;

import android.os.Build;

/**
 * Engine stand-in: Android 6.0 checks.
 */
public class MarshmallowHelper {

    public static boolean supportsMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
