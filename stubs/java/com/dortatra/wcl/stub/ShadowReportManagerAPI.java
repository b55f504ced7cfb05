// Engine stand-in: the natives of ReportManagerAPI. Events go to the platform log, filtered by the
// level configured for their app/module, and to the log file the engine's log settings name.
package com.dortatra.wcl.stub;

import android.util.Log;

import com.dortatra.wcl.ReportManagerAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Engine stand-in: the natives of ReportManagerAPI. Events go to the platform log, filtered by
 * the level configured for their app/module, and, as the engine's file appender writes them, to
 * the file its log settings (log4cplus.properties, read at init) name relative to their folder.
 */
@Implements(ReportManagerAPI.class)
public class ShadowReportManagerAPI {

    private static final Map<String, Integer> sLevels = new ConcurrentHashMap<>();
    private static volatile File sLogFile;
    private static volatile ReportManagerAPI.LogLevel sFileLevel = ReportManagerAPI.LogLevel.LL_TRACE;

    /**
     * The engine reads its log settings from folder: a file appender's File, relative to it, and
     * the root logger's level (e.g. "INFO, FILE").
     */
    static void readLogSettings(File folder) {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, "log4cplus.properties"))) {
            settings.load(in);
        } catch (IOException e) {
            // No settings: the platform log only.
        }
        File file = null;
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("log4cplus.appender.") && key.endsWith(".File")) {
                file = new File(folder, settings.getProperty(key));
            }
        }
        String root = settings.getProperty("log4cplus.rootLogger", "TRACE").split(",")[0].trim();
        for (ReportManagerAPI.LogLevel level : ReportManagerAPI.LogLevel.values()) {
            if (level.name().equals("LL_" + root)) {
                sFileLevel = level;
            }
        }
        sLogFile = file;
    }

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
        File file = sLogFile;
        if (file != null && level.ordinal() >= sFileLevel.ordinal()) {
            synchronized (ShadowReportManagerAPI.class) {
                file.getParentFile().mkdirs();
                try (Writer out = new FileWriter(file, true)) {
                    out.write(new Date() + " " + level + " [" + app + "/" + module + "] " + text + "\n");
                } catch (IOException ignored) {
                    // A full or missing disk loses the line, as a file appender does.
                }
            }
        }
    }
}
