package com.dortatra.wcl.sdk.sms;

/**
 * Engine stand-in: the engine's SMS module. It runs with the engine (the in-process engine
 * handles SMS as messages to sms: URIs), so it is started once the engine is.
 */
public class SMSModule {

    private static volatile boolean sStarted;

    /** True once the SMS module has been started. */
    public static boolean isStarted() {
        return sStarted;
    }

    public static void start() {
        sStarted = true;
    }
}
