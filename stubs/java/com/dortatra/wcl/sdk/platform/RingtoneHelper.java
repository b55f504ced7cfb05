// Engine stand-in: where the engine finds a ringtone or call sound file by name (the application's
// files folder, under "ringtones").
package com.dortatra.wcl.sdk.platform;

import android.content.Context;

import java.io.File;

/**
 * Engine stand-in: where the engine finds a ringtone or call sound file by name (the
 * application's files folder, under "ringtones").
 */
public class RingtoneHelper {

    /** The ringtone's full path, or null when there is no such file. */
    public static String getRingtoneFilePath(Context context, String fileName) {
        File file = new File(new File(context.getFilesDir(), "ringtones"), String.valueOf(fileName));
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
