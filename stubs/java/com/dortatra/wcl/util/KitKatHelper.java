// Engine stand-in: the default SMS application (Android 4.4 and later).
package com.dortatra.wcl.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

/**
 * Engine stand-in: the default SMS application (Android 4.4 and later).
 */
public class KitKatHelper {

    /** Which application is the default for SMS. */
    public enum DefaultSmsApp {
        NONE,
        THIS_APP,
        OTHER_APP
    }

    public static boolean supportsKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static DefaultSmsApp getDefaultSmsApp(Context context) {
        String defaultApp = Telephony.Sms.getDefaultSmsPackage(context);
        if (TextUtils.isEmpty(defaultApp)) {
            return DefaultSmsApp.NONE;
        }
        return defaultApp.equals(context.getPackageName()) ? DefaultSmsApp.THIS_APP : DefaultSmsApp.OTHER_APP;
    }

    public static boolean isDefaultSmsApp(Context context) {
        return getDefaultSmsApp(context) == DefaultSmsApp.THIS_APP;
    }

    /** Asks the user to make this application the default for SMS. */
    public static void setDefaultSmsApp(Activity activity) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
        activity.startActivity(intent);
    }
}
