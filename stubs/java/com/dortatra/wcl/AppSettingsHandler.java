// Engine stand-in: the engine's side of the application settings.
package com.dortatra.wcl;

import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.ShadowServiceManagerAPI;

/**
 * Engine stand-in: the engine's side of the application settings. It reads them from the
 * application's AppSettingsDefault (given in the InitConfiguration) and hears of their changes.
 */
public class AppSettingsHandler {

    private static AppSettingsDefault settings() {
        InitConfiguration config = COMLib.getInitConfiguration();
        AppSettingsDefault settings = config == null ? null : config.getAppSettings();
        return settings == null ? new AppSettingsDefault() : settings;
    }

    public static int getMaxMmsSize() {
        return settings().getMaxMmsSize();
    }

    public static String getTemporaryFilesPath() {
        return settings().getTemporaryFilesPath();
    }

    /** Where received files are saved: the path the application set last, else its settings' one. */
    public static String getReceivedFilesPath() {
        Object path = Engine.get().settings.get(Settings.APPSETTINGS_RECEIVEDFILESPATH.getName());
        return path != null ? (String) path : settings().getReceivedFilesPath();
    }

    /**
     * The application changed a setting. The engine keeps the value; turning the master switch
     * off disables the service, turning it on again configures it.
     */
    public static <T> void notifySettingChanged(Settings.SettingId id, T value) {
        Engine.get().settings.put(id.getName(), value);
        if (id == Settings.APPSETTINGS_MASTERSWITCHENABLED && Engine.get().state != ServiceManagerData.State.STATE_NOT_INITIALIZED) {
            if (Boolean.FALSE.equals(value)) {
                SessionAPI.setSessionState(Session.SessionState.REG_STATE_IDLE);
                ShadowServiceManagerAPI.setState(ServiceManagerData.State.STATE_DISABLED_MASTER_SWITCH);
            } else if (Engine.get().state == ServiceManagerData.State.STATE_DISABLED_MASTER_SWITCH) {
                ServiceManagerAPI.reconfigure();
            }
        }
    }
}
