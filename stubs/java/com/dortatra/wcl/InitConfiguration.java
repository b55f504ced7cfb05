// Engine stand-in: how the engine is set up at start (paths, database mode, IPC), filled by the
// application through COMLib#setupInitConfiguration.
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

/**
 * Engine stand-in: how the engine is set up at start (paths, database mode, IPC), filled by the
 * application through {@link COMLib#setupInitConfiguration}.
 */
public class InitConfiguration {

    private FileStorePath mLocalConfigFilePath;
    private String mDatabasePath;
    private String mIPCPackageName;
    private boolean mAllowEarlyInit;
    private boolean mSingleUserDatabase;
    private String mUserAgent;
    private AppSettingsDefault mAppSettings;

    public FileStorePath getLocalConfigFilePath() {
        return mLocalConfigFilePath;
    }

    public void setLocalConfigFilePath(FileStorePath path) {
        mLocalConfigFilePath = path;
    }

    public String getDatabasePath() {
        return mDatabasePath;
    }

    public void setDatabasePath(String path) {
        mDatabasePath = path;
    }

    /** The package of a separate engine process to reach through IPC; null runs the engine in process. */
    public String getIPCPackageName() {
        return mIPCPackageName;
    }

    public void setIPCPackageName(String packageName) {
        mIPCPackageName = packageName;
    }

    public boolean getAllowEarlyInit() {
        return mAllowEarlyInit;
    }

    public void setAllowEarlyInit(boolean allow) {
        mAllowEarlyInit = allow;
    }

    public boolean getSingleUserDatabase() {
        return mSingleUserDatabase;
    }

    public void setSingleUserDatabase(boolean single) {
        mSingleUserDatabase = single;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /** The application's settings the engine reads. */
    public AppSettingsDefault getAppSettings() {
        return mAppSettings;
    }

    public void setAppSettings(AppSettingsDefault appSettings) {
        mAppSettings = appSettings;
    }
}
