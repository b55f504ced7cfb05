package com.calmetra.wmc.utils;

import android.content.Context;

import com.dortatra.wcl.InitConfiguration;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.settings.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the engine's local configuration file and the init configuration built from it
 */
public class ConfigUtils {

    /**
     * Name of the local configuration file, in the application's files folder
     */
    private static final String CONFIG_FILENAME = "config.xml";

    /**
     * Folder of the engine's databases (the template databases are extracted here)
     */
    public static final String DATABASES_PATH = WmcApplication.getContext().getFilesDir().getAbsolutePath()
            + File.separator + "databases" + File.separator;

    /**
     * Fills the init configuration with the application's paths, database mode and settings
     *
     * @param context The context
     * @param config The init configuration to fill
     */
    public static void setBaseInitConfiguration(Context context, InitConfiguration config) {
        config.setLocalConfigFilePath(new FileStorePath(getConfigPath(context)));
        config.setDatabasePath(DATABASES_PATH);
        config.setSingleUserDatabase(Preferences.getBoolean(context, "has_single_user_database", false));
        // The engine runs in this process: early init from an existing configuration, no IPC
        config.setAllowEarlyInit(true);
        config.setIPCPackageName(null);
        config.setAppSettings(new AppSettings());
    }

    /**
     * Builds a new init configuration with the application's base values
     *
     * @param context The context
     * @return The new init configuration
     */
    public static InitConfiguration getBaseInitConfiguration(Context context) {
        InitConfiguration config = new InitConfiguration();
        setBaseInitConfiguration(context, config);
        return config;
    }

    /**
     * @param context The context
     * @return Path of the local configuration file
     */
    public static String getConfigPath(Context context) {
        return new File(context.getFilesDir(), CONFIG_FILENAME).getAbsolutePath();
    }

    /**
     * Removes the local configuration file, if any
     *
     * @param context The context
     * @return True if a file was removed
     */
    public static boolean removeConfigFile(Context context) {
        return new File(getConfigPath(context)).delete();
    }

    /**
     * Replaces the local configuration file with the given XML
     *
     * @param context The context
     * @param xml The configuration XML
     * @throws IOException if the file could not be written
     */
    public static void saveConfig(Context context, String xml) throws IOException {
        if (xml == null) {
            throw new IOException("No configuration to save");
        }
        OutputStream out = new FileOutputStream(getConfigPath(context));
        try {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * @param context The context
     * @return Stream of the local configuration file
     * @throws IOException if there is no local configuration
     */
    public static InputStream getConfigStream(Context context) throws IOException {
        return new FileInputStream(getConfigPath(context));
    }

    /**
     * @param context The context
     * @param assetName Name of a configuration among the assets (e.g. "comlib/config_local.xml")
     * @return Stream of the asset
     * @throws IOException if the asset does not exist
     */
    public static InputStream getConfigStreamFromAssets(Context context, String assetName) throws IOException {
        return context.getAssets().open(assetName);
    }
}
