/*
 * Application entry point that, on process start, stores the current time as the first-run
 * timestamp, turns on StrictMode logging for debuggable builds, starts a background integrity
 * check, and sets up modules, theme, account, the Facebook SDK and upgrade handling. It also
 * installs a process-wide crash handler. The DEBUG flag set at start-up steers both StrictMode and
 * that handler. Release builds log the stack trace, schedule TabNavActivity to reopen if the app
 * was on screen, and exit. Debuggable builds pass the exception to the debug tools and then to the
 * previous handler. Other code reaches the instance through getInstance and can subscribe to
 * low-memory notifications, which run before the base class handles them.
 */
package com.calmetra.wmc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.StrictMode;

import com.facebook.FacebookSdk;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.InitConfiguration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.UserInputInterface;
import com.calmetra.wmc.contacts.sync.AccountHelper;
import com.calmetra.wmc.debugtools.DebugToolsManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.upgradesystem.AppUpgradeManager;
import com.calmetra.wmc.utils.BitFieldUtils;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WmcApplication extends COMLib {

    public static boolean DEBUG = false;

    private static WmcApplication sInstance;

    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    /**
     * Copy-on-write lets onLowMemory iterate while other threads subscribe, without a
     * ConcurrentModificationException.
     */
    private List<IMemoryStateListener> mMemoryListeners = new CopyOnWriteArrayList<>();

    /**
     * Retrieves the current Wmc Application instance
     *
     * @return the application instance
     */
    public static WmcApplication getInstance() {
        // Null until onCreate has run.
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "WmcApplication", "WmcApplication | onCreate");

        sInstance = this;
        // Must be set before enableStrictMode, which reads it; the crash handler reads it too.
        DEBUG = BitFieldUtils.isEnabled(getApplicationInfo().flags, ApplicationInfo.FLAG_DEBUGGABLE);

        // Set the first run timestamp
        Preferences.setFirstRunTimestamp(System.currentTimeMillis());

        // Enable the strict mode if we are debugging
        enableStrictMode();

        // CRC protection
        crcTest();

        // Initialize all Wmc modules
        ModuleManager.getInstance().initializeModules();

        // Set the app defined theme
        int appTheme = ThemesManager.getInstance().getApplicationThemeId();
        setTheme(appTheme);

        // Saved before replacement so the handler can forward to it; saving it afterwards would
        // make the handler forward to itself.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);

        AccountHelper.ensureAccountExists();

        // Initialize facebook sdk
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Initialize the App Upgrade
        AppUpgradeManager.getInstance().initializeApplication();
    }

    private void enableStrictMode() {
        if (DEBUG) {
            // penaltyLog only reports violations to the log; it does not crash the app.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }
    }

    private void crcTest() {
        // Runs on its own minimum-priority thread so onCreate is not blocked by the check.
        Thread crcThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (!crcTest(getString(R.string.tag_number))) {
                    // A failed check ends the process with status 0.
                    System.exit(0);
                }
            }
        });

        crcThread.setPriority(Thread.MIN_PRIORITY);
        crcThread.start();
    }

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            // The StringWriter/PrintWriter pair turns the full stack trace into one string for the
            // log.
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "WmcApplication", "Exception [REVISION: 58552] caught=" + result.toString());

            if (!DEBUG) {
                // The relaunch is scheduled only when the app is visible; a background crash just
                // exits.
                if (getApplicationContext() != null && Utils.isApplicationShown()) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "WmcApplication", "onForeground | " + ex.getLocalizedMessage());
                    // FLAG_ONE_SHOT makes the pending intent usable once, so the relaunch fires a
                    // single time.
                    PendingIntent myActivity = PendingIntent.getActivity(getContext(), 192837, new Intent(getApplicationContext(), TabNavActivity.class), PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 500L, myActivity);
                }
                System.exit(2);
            } else {
                DebugToolsManager.getInstance().handleUncaughtException(ex);
            }
            // Reached only from the debug branch, because System.exit in the other branch does not
            // return.
            mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    };

    @Override
    public void onLowMemory() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "WmcApplication", "onLowMemory");
        // Listeners are notified before the base class handles the event.
        for (IMemoryStateListener listener : mMemoryListeners)
            listener.onLowMemory();

        super.onLowMemory();
    }

    public void subscribeMemoryStateListener(IMemoryStateListener listener) {
        // Skipping a listener that is already present ensures it is called once per low-memory
        // event.
        if (!mMemoryListeners.contains(listener)) {
            mMemoryListeners.add(listener);
        }
    }

    @Override
    protected void setupInitConfiguration(InitConfiguration config) {
        ConfigUtils.setBaseInitConfiguration(this, config);
    }

    @Override
    protected UserInputInterface getUserInputInterface() {
        // A new UserInput is created on every call.
        return new UserInput();
    }
}
