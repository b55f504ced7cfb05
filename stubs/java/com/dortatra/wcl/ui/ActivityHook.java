// Engine stand-in: tells the engine whether the application's screens are in front.
package com.dortatra.wcl.ui;

import com.dortatra.wcl.sdk.platform.PlatformService;

/**
 * Engine stand-in: tells the engine whether the application's screens are in front.
 */
public class ActivityHook {

    private static boolean sEnabled;
    private static int sResumed;

    public static void enableEvents() {
        sEnabled = true;
    }

    public static void onResume() {
        sResumed++;
        if (sEnabled && sResumed == 1) {
            appState(PlatformService.APPSTATE_FOREGROUND);
        }
    }

    public static void onPause() {
        sResumed = Math.max(0, sResumed - 1);
        if (sEnabled && sResumed == 0) {
            appState(PlatformService.APPSTATE_BACKGROUND);
        }
    }

    private static void appState(int state) {
        PlatformService service = PlatformService.getInstance();
        if (service != null) {
            service.appStateChanged(state);
        }
    }
}
