// Engine stand-in: the SDK's Application base.
package com.dortatra.wcl;

import android.app.Application;
import android.content.Context;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;

/**
 * Engine stand-in: the SDK's Application base. It keeps the context, builds the
 * InitConfiguration through {@link #setupInitConfiguration}, sets the in-process engine up and
 * hands it the application's {@link UserInputInterface}.
 */
public class COMLib extends Application {

    private static Context sContext;
    private static InitConfiguration sInitConfiguration;
    private static UserInputInterface sUserInput;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // A new process starts with an empty engine.
        Engine.get().reset();

        InitConfiguration config = new InitConfiguration();
        config.setLocalConfigFilePath(new FileStorePath(getFilesDir().getAbsolutePath() + "/config.xml"));
        config.setDatabasePath(getFilesDir().getAbsolutePath() + "/databases/");
        setupInitConfiguration(config);
        sInitConfiguration = config;
        sUserInput = getUserInputInterface();

        ServiceManagerAPI.setup();
    }

    /** The application fills the init configuration here. */
    protected void setupInitConfiguration(InitConfiguration config) {
    }

    /** The application's user input implementation. */
    protected UserInputInterface getUserInputInterface() {
        return null;
    }

    public static Context getContext() {
        return sContext;
    }

    public static InitConfiguration getInitConfiguration() {
        return sInitConfiguration;
    }

    public static UserInputInterface getUserInput() {
        return sUserInput;
    }

    /** Logs the engine's identity once an init result arrives. */
    public static void logInfo() {
        ReportManagerAPI.info("COMLib", "engine: in-process stand-in | state=" + Engine.get().state);
    }

    /** A separate engine process is recovering its state; the in-process engine has nothing to recover. */
    public static void recoverStarting() {
        ReportManagerAPI.info("COMLib", "recover starting");
    }

    /**
     * The real engine checks here the integrity of its own native library against the given tag.
     * This stand-in has no native library, so it lacks that check: it computes no key and has
     * nothing to compare the tag with, and reports its (absent) native code as intact.
     */
    public boolean crcTest(String tag) {
        return true;
    }
}
