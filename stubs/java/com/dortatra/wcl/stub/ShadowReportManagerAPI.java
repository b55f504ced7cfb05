// Engine stand-in: the natives of ReportManagerAPI. Events go to the platform log, filtered by the
// level configured for their app/module.
package com.dortatra.wcl.stub;

import android.util.Log;

import com.dortatra.wcl.ReportManagerAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Engine stand-in: the natives of ReportManagerAPI. Events go to the platform log, filtered by
 * the level configured for their app/module.
 */
@Implements(ReportManagerAPI.class)
public class ShadowReportManagerAPI {

    private static final Map<String, Integer> sLevels = new ConcurrentHashMap<>();

    @Implementation
    protected static boolean configure(String strapp, String module, int level) {
        sLevels.put(strapp + "/" + module, level);
        return true;
    }

    @Implementation
    protected static void log(ReportManagerAPI.LogLevel level, String app, String module, String message, Throwable e) {
        Integer configured = sLevels.get(app + "/" + module);
        if (configured != null && level.ordinal() < configured) {
            return;
        }
        int priority;
        switch (level) {
            case LL_TRACE:
                priority = Log.VERBOSE;
                break;
            case LL_DEBUG:
                priority = Log.DEBUG;
                break;
            case LL_WARN:
                priority = Log.WARN;
                break;
            case LL_ERROR:
            case LL_FATAL:
                priority = Log.ERROR;
                break;
            default:
                priority = Log.INFO;
                break;
        }
        String text = String.valueOf(message);
        if (e != null) {
            text += "\n" + Log.getStackTraceString(e);
        }
        Log.println(priority, String.valueOf(module), text);
    }
}
