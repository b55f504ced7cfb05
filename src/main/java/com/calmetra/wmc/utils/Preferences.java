package com.calmetra.wmc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.AppSettingsHandler;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.FTAutoAccept;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.OIROverride;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.RoamingAccess;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.TIROverride;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.MccMncSettings;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.entities.MccMncItem;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.calls.utils.CallValues;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.AndroidContactsCompatibilityHelper;
import com.calmetra.wmc.contacts.ContactValues.ContactsDataSource;
import com.calmetra.wmc.contacts.ContactValues.ContactsSortMode;
import com.calmetra.wmc.contacts.ContactValues.ContactsViewMode;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.storage.cache.ImageCache;
import com.calmetra.wmc.upgradesystem.AppUpgradeManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that saves and retrieves all the settings saved regarding userconfig features
 */
public final class Preferences {

    private static final Context sContext;
    
	
	static {
        sContext = WmcApplication.getContext();
    }
	
	/**
	 * Helper method that returns the ShardPreferences or the SecurePreferences for the selected context
	 * 
	 * @param context - The context 
	 * 
	 * @return SharedPreferences - The ShardPreferences or the SecurePreferences
	 */
    private static SharedPreferences getPreferences(Context context) {
		return (SecurePreferences.INSTANCE.isMigrationSuccessful() ? SecurePreferences.INSTANCE : context.getSharedPreferences(
                "wmc_shared_preferences", Context.MODE_PRIVATE));
    }

    /**
     * Helper method that returns the Editor for the selected context
     * 
     * @param context - The context 
     * 
     * @return Editor - The Editor for the selected context
     */
    private static Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    /**
     * Method that returns the value for a String attribute saved on shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param defaultValue - The default value of the attribute
     * 
     * @return String - The String attribute saved on shared preferences or defaultValue if there is no attribute value stored with this key
     */
    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * Method that returns the value for an Integer attribute saved on shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param defaultValue - The default value of the attribute
     * 
     * @return int - The integer attribute saved on shared preferences or defaultValue if there is no attribute value stored with this key
     */
    private static int getInt(Context context, String key, int defaultValue) {
        try {
            return getPreferences(context).getInt(key, defaultValue);
        } catch (ClassCastException e) {
            // Reset the current preference since it is not an Int data
            Editor editor = getEditor(context);
            editor.remove(key);
            editor.apply();
            
            putInt(context, key, defaultValue); // Saves the default value updated
            return defaultValue;
        }
    }

    /**
     * Method that put an Integer value in shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param value - The Integer value of the attribute
     * 
     * @return void
     */
    private static void putInt(Context context, String key, int value) {
        Editor editor = getEditor(context);
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Method that put a Float value in shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param value - The Float value of the attribute
     * 
     * @return void
     */
    private static void putFloat(Context context, String key, float value) {
        Editor editor = getEditor(context);
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Method that returns the value of a Float attribute saved on shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param defaultValue - The default value of the attribute
     * 
     * @return float - The Float attribute value or defaultValue if there is no attribute value stored with this key
     */
    private static float getFloat(Context context, String key, float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    /**
     * Method that returns the value of a StringSet attribute saved on shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * 
     * @return Set<String> - The StringSet attribute value or null if there is no attribute value stored with this key
     */
    private static Set<String> getStringSet(Context context, String key) {
        return getPreferences(context).getStringSet(key, null);
    }

    /**
     * Method that put a String value in shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param value - The String value of the attribute
     * 
     * @return void
     */
    public static void putString(Context context, String key, String value) {
        Editor editor = getEditor(context);
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Method that put a Boolean value in shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param value - The Boolean value of the attribute
     * 
     * @return void
     */
    public static void putBoolean(Context context, String key, boolean value) {
        Editor editor = getEditor(context);
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Method that returns the value for a Boolean attribute saved on shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param defaultValue - The default value
     * 
     * @return boolean - The Boolean attribute saved on shared preferences or defaultValue if there is no attribute value stored with this key
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Method that returns the value for a Long attribute saved on shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param defaultValue - The default value
     * 
     * @return long - The Long attribute saved on shared preferences or defaultValue if there is no attribute value stored with this key
     */
    public static long getLong(Context context, String key, long defaultValue) {
        try {
            return getPreferences(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            // Reset the current preference since it is not a Long data
            Editor editor = getEditor(context);
            editor.remove(key);
            editor.apply();
            putLong(context, key, defaultValue); // Saves the default value updated
            return defaultValue;
        }
    }

    /**
     * Method that put a Long value in shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param value - The Long value of the attribute
     * 
     * @return void
     */
    public static void putLong(Context context, String key, long value) {
        Editor editor = getEditor(context);
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Method that put a StringSet value in shared preferences
     * 
     * @param context - The context
     * @param key - The key of the attribute
     * @param value - The StringSet value of the attribute
     * 
     * @return void
     */
    private static void putStringSet(Context context, String key, Set<String> value) {
        Editor editor = getEditor(context);
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * Method that put a Hash Map in shared preferences
     * 
     * @param context - The context
     * @param map - The Hash Map to be saved on shared preferences
     * @param mapName - The name that will be searched on shared preferences to get this Map
     * 
     * @return void
     */
    private static void putMap(Context context, Map<String, Boolean> map, String mapName) {
        JSONObject jsonObject = new JSONObject(map);

        String jsonString = jsonObject.toString();
        Editor editor = getEditor(context);
        editor.remove(mapName).commit();
        editor.putString(mapName, jsonString);
        editor.commit();
    }

    /**
     * Method that returns a HashMap saved on shared preferences using its name 
     * 
     * @param context - The context
     * @param mapName - The name of the HashMap
     * 
     * @return Map<String, Boolean> - The HashMap data
     */
    private static Map<String, Boolean> getMap(Context context, String mapName) {
        Map<String, Boolean> outputMap = new HashMap<>();
        try {
            String jsonString = getPreferences(context).getString(mapName, (new JSONObject()).toString());
            JSONObject jsonObject = new JSONObject(jsonString);

            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                Boolean value = (Boolean) jsonObject.get(key);
                outputMap.put(key, value);
            }
        } catch (Exception e) {
            // On failure, return the entries that were loaded so far
            ReportManagerAPI.warn("Preferences", "Error while loading map from shared preference. Reason:"
                    + e.getLocalizedMessage());
        }
        return outputMap;
    }

    /**
     * Method that check if a String is saved on preferences using its key
     * 
     * @param context - The context
     * @param key - The key of the STring
     * 
     * @return boolean - Whether the String exists or not in shared preferences
     */
    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * Method that removes a String from shared preferences using its key
     * 
     * @param context - The context
     * @param key - The key of the STring
     * 
     * @return void
     */
    private static void remove(Context context, String key) {
        Editor editor = getEditor(context);
        editor.remove(key);
        editor.apply();
    }

    /**
     * Method that returns if the user profile is created or not
     * 
     * @return boolean - Whether the user profile is created or not
     */
    public static boolean isMyProfileCreated() {
        return Preferences.getBoolean(WmcApplication.getContext(), "my_profile_created", false);
    }

    /**
     * Method that change the user profile status
     * 
     * @param value - The new state for user profile
     * 
     * @return void
     */
    public static void setMyProfileCreated(boolean value) {
        Preferences.putBoolean(WmcApplication.getContext(), "my_profile_created", value);
    }

    /**
     * Method that set the received files folder 
     * 
     * @param path - A String with the path of the files folder
     * 
     * @return void
     */
    public static void setReceivedFilesFolder(String path) {
        putString(WmcApplication.getContext(), "preference_received_files_folder", path);
    }

    /**
     * Method that returns the received files folder 
     * 
     * @return String - The String with the path for the received files folder
     */
    public static String getReceiverFilesFolder() {
        return getString(WmcApplication.getContext(), "preference_received_files_folder", null);
    }

    /**
     * Method that set the sent files folder 
     * 
     * @param path - A String with the path of the files folder
     * 
     * @return void
     */
    public static void setSentFilesFolder(String path) {
        putString(WmcApplication.getContext(), "preference_sent_files_folder", path);
    }

    /**
     * Method that returns the sent files folder 
     * 
     * @return String - The String with the path for the sent files folder
     */
    public static String getSentFilesFolder() {
        return getString(WmcApplication.getContext(), "preference_sent_files_folder", null);
    }

    /**
     * Method that checks if it's the first RCS-e service execution after its install 
     * 
     * @return boolean - Whether is the first run or not
     */
    public static boolean isFirstRun() {
    	return getInt(WmcApplication.getContext(), "first_run", -1) == -1; 
    }

    /**
     * Method that set the first run flag
     * 
     * @param isFirstRun - Whether is the first run or not
     * 
     * @return void
     */
    public static void setFirstRun(boolean isFirstRun) {
        putInt(WmcApplication.getContext(), "first_run", isFirstRun ? 1 : 0);
    }

    public static boolean isShowAllContactsEnabled() {
        return Preferences.getBoolean(WmcApplication.getContext(), "show_all_contacts", true);
    }

    /** Chat Preferences **/
    
    public static String getLastChatSeen(Context context) {
        return getString(context, "chat_last_seen", null);
    }

    public static void setLastChatSeen(Context context, URI uri) {
        if (uri != null)
            putString(context, "chat_last_seen", uri.toString());
        else
            removeLastChatSeen(context);
    }

    public static void removeLastChatSeen(Context context) {
        remove(context, "chat_last_seen");
    }

    /**
     * Method that define if its is shown the Timestamp or the Chat composing state
     * on one-to-one conversations
     * 
     * @param value - The new state for this settings
     */
    public static void setUseLastActive(boolean value) {
        putBoolean(WmcApplication.getContext(), "setting_show_last_active", value);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_USELASTACTIVEENABLED, value);
    }
    
    /** Method that returns the current state of the feature that allows
     * displaying last active state or the User is composing message state
     * 
     * @return boolean - Whether this feature is enabled or not
     */
    public static boolean isUseLastActiveEnabled() {
        return Preferences.getBoolean(WmcApplication.getContext(), "setting_show_last_active", true);
    }

    /**
     * Method that allows display a preview in the received messages notifications
     * 
     * @param value - The new state for this settings
     */ 
    public static void setDisplayPreviewInNotification(boolean value) {
        putBoolean(WmcApplication.getContext(), "setting_display_preview_in_notification", value);
    }

    /** Method that returns the current state of the feature that allows
     * to display a preview in the received messages notifications
     * 
     * @return boolean - Whereas this feature is enabled or not
     */
    public static boolean displayPreviewInNotification() {
        return Preferences.getBoolean(WmcApplication.getContext(), "setting_display_preview_in_notification", true);
    }

    public static ChatValues.SmsInputMode getSmsInputmode() {
        int value = getInt(sContext, "setting_sms_input_mode_auto", -1);
        if (value != -1 && value < ChatValues.SmsInputMode.values().length) {
            return ChatValues.SmsInputMode.values()[value];
        }
        int defaultValue = SettingsManager.getInstance().getListDefaultValue("setting_sms_inputmode");
        return ChatValues.SmsInputMode.values().length > defaultValue ? ChatValues.SmsInputMode.values()[defaultValue]
                : ChatValues.SmsInputMode.values()[0];
    }

    public static void setSmsInputmode(ChatValues.SmsInputMode mode) {
        putInt(sContext, "setting_sms_input_mode_auto", mode.ordinal());
    }
    
    /**
     * In order to disabled the first time  file transfer dialog
     * 
     * @param context - The context
     * 
     */
    public static void disableFirstTimeFileTransferDialog(Context context) {
        putBoolean(context, "ft_first_time", false);
    }

    /** Application Preferences **/
    
    public static void setLoginToRemember(boolean value) {
        putBoolean(WmcApplication.getContext(), "login_remember_me", value);
    }

    public static boolean isLoginRemembered() {
        return Preferences.getBoolean(WmcApplication.getContext(), "login_remember_me", false);
    }

    public static void setUserCredentials(String username, String password) {
        putString(WmcApplication.getContext(), "login_username", username);
        putString(WmcApplication.getContext(), "login_password", password);
    }
    
    public static void cleanUserCredentials() {
        cleanUserCredentialsUsername();
        cleanUserCredentialsPassword();
    }
    
    public static void cleanUserCredentialsUsername() {
        putString(WmcApplication.getContext(), "login_username", null);
    }
    
    public static void cleanUserCredentialsPassword() {
        putString(WmcApplication.getContext(), "login_password", null);
    }
    
    public static String getUsername() {
        return getString(WmcApplication.getContext(), "login_username", null);
    }
    
    public static String getPassword() {
        return getString(WmcApplication.getContext(), "login_password", null);
    }
    
    public static void setLastServer(String serverName) {
        putString(WmcApplication.getContext(), "login_last_server", serverName);
    }
    
    public static String getLastServer() {
        return getString(WmcApplication.getContext(), "login_last_server", "None");
    }
    
    /**
     * 
     * SplashScreen preferences keys
     * 
     */
    
    public static boolean hasSplashScreenBeenShown(Context context) {
        return getBoolean(context, "splash_screen_seen", false);
    }

    public static void setSplashScreenShown(Context context) {
        putBoolean(context, "splash_screen_seen", true);
    }

    /**
     * 
     * Wizard Preferences section
     * 
     */
    public static boolean hasWizardBeenShown(Context context) {
        return getBoolean(context, "oobe_wizard_seen", false);
    }

    public static void setWizardShown(Context context) {
        putBoolean(context, "oobe_wizard_seen", true);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_FIRSTRUN, true);
    }

    public static void setFirstWizardShownDate() {
        putLong(sContext, "preferences_oobe_wizard_seen", System.currentTimeMillis());
    }

    public static long getFirstWizardShownDate() {
        return getLong(sContext, "preferences_oobe_wizard_seen", 0);
    }
    
    /**
     * Application Preferences
     */
    public static int getApplicationVersionCode() {
        return getInt(WmcApplication.getContext(), "saved_application_version_code", -1);
    }

    public static void setApplicationVersionCode(int versionCode) {
        putInt(WmcApplication.getContext(), "saved_application_version_code", versionCode);
    }
    
    /**
     * Config Preferences
     */
    public static String getReceivedFilesPath(String dafaultPath) {
        return getString(WmcApplication.getContext(), "path_received", dafaultPath);
    }

    public static String getTemporaryFilesPath(String dafaultPath) {
        return getString(WmcApplication.getContext(), "path_temporary", dafaultPath);
    }

    public static String getAvatarFilesPath(String dafaultPath) {
        return getString(WmcApplication.getContext(), "path_avatar_files", dafaultPath);
    }
    
    public static boolean getFtAutoAcceptCfg() {
        int value = getInt(WmcApplication.getContext(), "ft_auto_accept",
                AppSettingsDefault.FTAutoAccept.FT_AUTO_ACCEPT_DEFAULT.ordinal());
        if (value == AppSettingsDefault.FTAutoAccept.FT_AUTO_ACCEPT_DEFAULT.ordinal()) {
            return ConfigurationCache.INSTANCE.fileTransferAutoAcceptAllowed()
                    && SettingsManager.getInstance().getToggleDefaultValue("setting_file_transfer");
        } else if (value == AppSettingsDefault.FTAutoAccept.FT_AUTO_ACCEPT_YES.ordinal()) {
            return true;
        }

        return false;
    }

    public static boolean getFtAutoAcceptAddressBookOnlyCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_addressbook_only", true);
    }

    public static boolean getFtAutoAcceptMobileImagesCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_mobile_images", true);
    }

    public static boolean getFtAutoAcceptMobileVideosCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_mobile_videos", true);
    }

    public static boolean getFtAutoAcceptMobileAudiosCfg() {
        return getBoolean(WmcApplication.getContext(), "auto_accept_mobile_audios", true);
    }

    public static boolean getFtAutoAcceptMobileOtherCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_mobile_other", false);
    }

    public static boolean getFtAutoAcceptWifiImagesCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_wifi_images", true);
    }

    public static boolean getFtAutoAcceptWifiVideosCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_wifi_videos", true);
    }

    public static boolean getFtAutoAcceptWifiAudiosCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_wifi_audios", true);
    }

    public static boolean getFtAutoAcceptWifiOtherCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_wifi_other", false);
    }

    public static boolean getFtAutoAcceptRoamingImagesCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_roaming_images", false);
    }

    public static boolean getFtAutoAcceptRoamingVideosCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_roaming_videos", false);
    }

    public static boolean getFtAutoAcceptRoamingAudiosCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_roaming_audios", false);
    }

    public static boolean getFtAutoAcceptRoamingOtherCfg() {
        return getBoolean(WmcApplication.getContext(), "ft_auto_accept_roaming_other", false);
    }

    /**
     * Method that get the current {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.RoamingAccess} for this app
     * 
     * @return {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.RoamingAccess}
     */
    public static AppSettingsDefault.RoamingAccess getRoamingAccessType() {
        return !isMasterSwitchEnabled() ? RoamingAccess.ROAMING_ACCESS_DENY
                : RoamingAccess.values()[getInt(
                        sContext,
                        "roaming_access_type",
                        SettingsManager.getInstance()
                                .getListDefaultValue("setting_rcse_service_while_roaming"))];
    }

    public static boolean getRoamingAutoAcceptCfg() {
        return getFtAutoAcceptCfg()
                && getBoolean(WmcApplication.getContext(), "roaming_auto_accept", SettingsManager.getInstance()
                        .getToggleDefaultValue("setting_roaming_file_transfer"));
    }

    public static boolean getFilteredNabPrimaryCfg() {
        return getBoolean(WmcApplication.getContext(), "filtered_nab_primary",
                SettingsManager.getInstance().getToggleDefaultValue("setting_filtered_nab_primary"));
    }

    public static boolean isSmsDeliveryReportActive() {
        String currentMcc = PlatformService.getMCC();
        String currentMnc = PlatformService.getMNC();
        MccMncItem mccMncItem = MccMncSettings.getInstance(WmcApplication.getContext()).getSettings(currentMcc,
                currentMnc);
        boolean value = true;

        if (mccMncItem != null) {
            value = Boolean.parseBoolean(mccMncItem.getProperty("default_sms_delivery_report"));
        }

        return getBoolean(WmcApplication.getContext(), "sms_delivery_report_req", value);
    }

    public static boolean isMmsUserSettingsActive() {
        return getBoolean(WmcApplication.getContext(), "mms_user_settings", false);
    }

    public static boolean isMmsRequestDeliveryReportActive() {
        final String PROPERTY_VALUE_TRUE = "true";
        String currentMcc = PlatformService.getMCC();
        String currentMnc = PlatformService.getMNC();
        MccMncItem mccMncItem = MccMncSettings.getInstance(WmcApplication.getContext()).getSettings(currentMcc,
                currentMnc);

        boolean value = true;
        if (mccMncItem != null) {
            String defaultReportProperty = mccMncItem.getProperty("default_mms_delivery_report");
            if (defaultReportProperty != null) {
                value = PROPERTY_VALUE_TRUE.equalsIgnoreCase(defaultReportProperty);
            }
        }

        return getBoolean(WmcApplication.getContext(), "mms_delivery_report_req", value);
    }

    public static boolean isMmsSendDeliveryReportActive() {
        return getBoolean(WmcApplication.getContext(), "mms_delivery_report_res", true);
    }

    public static boolean isMmsRequestReadReportActive() {
        boolean defaultValue = SettingsManager.getInstance().getToggleDefaultValue(
                "setting_mms_read_report_req");
        return getBoolean(WmcApplication.getContext(), "mms_read_report_req", defaultValue);
    }

    public static boolean isMmsSendReadReportActive() {
        boolean defaultValue = SettingsManager.getInstance().getToggleDefaultValue(
                "setting_mms_read_report_res");
        return getBoolean(WmcApplication.getContext(), "mms_read_report_res", defaultValue);
    }

    public static String getMmscUrl() {
        return getString(WmcApplication.getContext(), "mms_mmsc_url", MmsModule.getInstance()
                .getMmscSettings().getUrl());
    }

    public static String getMmsProxyHost() {
        return getString(WmcApplication.getContext(), "mms_proxy_host", MmsModule.getInstance()
                .getMmscSettings().getProxyHost());
    }

    public static int getMmsProxyPort() {
        return getInt(WmcApplication.getContext(), "mms_proxy_port",
                MmsModule.getInstance().getMmscSettings().getProxyPort());
    }

    public static void setFirstRunTimestamp(long timestamp) {
        if (getFirstRunTimestamp() < 0) {
            putLong(WmcApplication.getContext(), "first_run_timestamp", timestamp);
        }
    }

    public static long getFirstRunTimestamp() {
        return getLong(WmcApplication.getContext(), "first_run_timestamp", -1);
    }

    public static void setFirstConfigTimestamp(long timestamp) {
        if (getFirstConfigTimestamp() == 0) {
            putLong(WmcApplication.getContext(), "first_time_app_opened", timestamp);
        }
    }

    public static long getFirstConfigTimestamp() {
        return getLong(WmcApplication.getContext(), "first_time_app_opened", 0);
    }

    public static long getMmsAutoAcceptCfgTimeMillis() {
        long defaultValue = SettingsManager.getInstance().getToggleDefaultValue("setting_mms_auto_retrieve") ? getFirstConfigTimestamp()
                : -1;
        return getLong(WmcApplication.getContext(), "mms_auto_accept_millis", defaultValue);
    }

    public static long getMmsRoamingAutoAcceptCfgTimeMillis() {
        return getMmsAutoAcceptCfgTimeMillis() < 0
                ? -1
                : getLong(WmcApplication.getContext(), "mms_roaming_auto_accept_millis", SettingsManager
                        .getInstance().getToggleDefaultValue("setting_roaming_mms_auto_retrieve") ? getFirstConfigTimestamp()
                        : -1);
    }

    public static boolean isMasterSwitchEnabled() {
        boolean defaultValue = SettingsManager.getInstance().getToggleDefaultValue(
                "setting_rcse_service");

        return WmcApplication
                .getContext()
                .getSharedPreferences("gsma.joyn.preferences", Context.MODE_PRIVATE)
                .getBoolean("gsma.joyn.enabled", defaultValue);
    }
    
    public static int getPrimaryDeviceMode() {
        return getInt(WmcApplication.getContext(), "primary_device_mode", 0);
    }

    public static boolean isSendImDisplayNotificationEnabled() {
        boolean defaultValue = SettingsManager.getInstance().getToggleDefaultValue("setting_notification_displayed_chat");
        return getBoolean(WmcApplication.getContext(), "im_send_display_notification", defaultValue);
    }

    public static void setReportingEnable(boolean enable) {
        putBoolean(sContext, "reporting_enabled", enable);
    }

    public static boolean isReportingEnabled() {
        return getBoolean(sContext, "reporting_enabled", true);
    }

    /**
     * Method that get the current {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.OIROverride} for this app
     * 
     * @return {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.OIROverride}
     */
    public static OIROverride getOIROverride() {
    	return OIROverride.values()[getInt(sContext, "oir_override", 0)];
    }
    
    /**
     * Method that set the OIROverride mode
     * 
     * @param mode - The new {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.OIROverride} value
     * 
     * @return void
     */
    public static void setOIROverride(OIROverride mode) {
        putInt(WmcApplication.getContext(), "oir_override", mode.ordinal());
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_OIROVERRIDE, mode);
    }

    /**
     * Method that get the current state of the TIP setting for this app
     * 
     * @return boolean - Whether the feature is enabled or not
     */
    public static boolean getTIPEnabled() {
    	return getBoolean(WmcApplication.getContext(), "tip_enabled", false);
    }

    /**
     * Method that set the TIPEnabled mode
     * 
     * @param enabled - The new TIP state
     * 
     * @return void
     */
    public static void setTIPEnabled(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "tip_enabled", enabled);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_TIPENABLED, enabled);
    }

    /**
     * Method that get the current {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.TIROverride} for this app
     * 
     * @return {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.TIROverride}
     */
    public static TIROverride getTIROverride() {
    	return TIROverride.values()[getInt(sContext, "tir_override", 0)];
    }
    
    /**
     * Method that set the TIROverride mode
     * 
     * @param mode - The new {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.TIROverride} value
     * 
     * @return void
     */
    public static void setTIROverride(TIROverride mode) {
        putInt(WmcApplication.getContext(), "tir_override", mode.ordinal());
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_TIROVERRIDE, mode);
    }

    /**
     * Method that returns current app TrialID
     * 
     * @return String - The app TrialID
     */
    public static String getTrialId() {
    	return getString(WmcApplication.getContext(), "trial_id", "");
    }

    /**
     * Method that save a string with the path for the received files
     * 
     * @param value - String with the path for the received files
     * @return void
     */
    public static void setReceivedFilesPath(String value) {
        putString(WmcApplication.getContext(), "path_received", value);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_RECEIVEDFILESPATH, value);
    }
    
    /**
     * Method that save a string with the path for the temporary files
     * 
     * @param value - String with the path for the temporary files
     * @return void
     */
    public static void setTemporaryFilesPath(String value) {
        putString(WmcApplication.getContext(), "path_temporary", value);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_TEMPORARYFILESPATH, value);
    }
    
    /**
     * Method that save a string with the path for the avatar files
     * 
     * @param value - String with the path for the avatar files
     * @return void
     */
    public static void setAvatarFilesPath(String value) {
        putString(WmcApplication.getContext(), "path_avatar_files", value);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_AVATARFILESPATH, value);
    }
    
    /**
     * Method that set FtAutoAcceptCfg status
     * 
     * @param enabled - The new boolean with the new status value
     * @return void
     */
    public static void setFtAutoAcceptCfg(boolean enabled) {
        AppSettingsDefault.FTAutoAccept value = enabled ? FTAutoAccept.FT_AUTO_ACCEPT_YES : FTAutoAccept.FT_AUTO_ACCEPT_NO;
        putInt(WmcApplication.getContext(), "ft_auto_accept", value.ordinal());
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_FTAUTOACCEPTCFG, value);
    }

    /**
     * Method that set the current {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.RoamingAccess} for this app
     * 
     * @param roamingAccess - The new {@link com.dortatra.wcl.sdk.appsettings.AppSettingsDefault.RoamingAccess} value
     */
    public static void setRoamingAccessType(RoamingAccess roamingAccess) {
        putInt(WmcApplication.getContext(), "roaming_access_type", roamingAccess.ordinal());
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_ROAMINGACCESSTYPE, roamingAccess);
    }
    
    /**
     * Method that set RoamingAutoAcceptCfg status
     * 
     * @param enabled - The new boolean with the new status value
     * @return void
     */
    public static void setRoamingAutoAcceptCfg(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "roaming_auto_accept", enabled);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_ROAMINGAUTOACCEPTCFG, enabled);
    }
    
    /**
     * Method that set isFilteredNabPrimaryCfg status
     * 
     * @param enabled - The new boolean with the new status value
     * @return void
     */
    public static void setFilteredNabPrimaryCfg(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "filtered_nab_primary", enabled);
    }

    public static void setSmsDeliveryReportActive(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "sms_delivery_report_req", enabled);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_SMSDELIVERYREPORTSENABLED, enabled);
    }

    public static void setMmsUserSettingsActive(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "mms_user_settings", enabled);
    }

    public static void setMmsRequestDeliveryReportActive(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "mms_delivery_report_req", enabled);
    }

    public static void setMmsRequestReadReportActive(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "mms_read_report_req", enabled);
    }

    public static void setMmsSendReadReportActive(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "mms_read_report_res", enabled);
    }

    public static void setMmscUrl(String mmscUrl) {
        putString(WmcApplication.getContext(), "mms_mmsc_url", mmscUrl);
    }

    public static void setMmsProxyHost(String mmsProxyHost) {
        putString(WmcApplication.getContext(), "mms_proxy_host", mmsProxyHost);
    }

    public static void setMmsProxyPort(int mmsPort) {
        putInt(WmcApplication.getContext(), "mms_proxy_port", mmsPort);
    }

    public static boolean setMmsAutoAcceptCfg(boolean enabled) {
        long millis = enabled ? System.currentTimeMillis() : -1;
        boolean roamingAutoRetrieveEnabled = getMmsRoamingAutoAcceptCfgTimeMillis() >= 0;
        putLong(WmcApplication.getContext(), "mms_auto_accept_millis", millis);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_MMSAUTOACCEPTCFGTIMEMILLIS, millis);
        if (!enabled && roamingAutoRetrieveEnabled) {
            setMmsRoamingAutoAcceptCfg(false);
            return true;
        }else{
            return false;
        }
    }

    public static void setMmsRoamingAutoAcceptCfg(boolean enabled) {
        long millis = enabled ? System.currentTimeMillis() : -1;
        putLong(WmcApplication.getContext(), "mms_roaming_auto_accept_millis",
        		millis);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_MMSROAMINGAUTOACCEPTCFGTIMEMILLIS, millis);
    }
    
    /**
     * Method to check if master switch is disable by app or not
     * 
     * @return boolean - Whether the master switch was disabled by the app
     */
    public static boolean isMasterSwitchDisableByApp() {
        boolean res = Preferences.getBoolean(WmcApplication.getContext(), "preferences_master_switch_disable_by_app", false);
        ReportManagerAPI.debug("Preferences", "isMasterSwitchDisableByApp: " + res);
        return res;
    }
    
    /**
     * Method to set master switch status
     * 
     * @param enabled - Boolean with status of the Master Switch
     * 
     * @return void
     */
    public static void setMasterSwitchEnabled(boolean enabled) {
        if(enabled && AppUpgradeManager.getInstance().getUpgradeObject().isValid()){
            AppUpgradeManager.getInstance().showUpdateDialog();
            return;
        }

        ReportManagerAPI.debug("Preferences", "setMasterSwitchEnabled: " + enabled + " | multiple client available="
                + true);
        SharedPreferences prefs = WmcApplication.getContext()
                .getSharedPreferences("gsma.joyn.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gsma.joyn.enabled", enabled);
        editor.apply();

        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_MASTERSWITCHENABLED, enabled);
    }
    
    /**
     * Method that implements primary device mode setter
     * 
     * @param mode - The new Primary Device mode
     * 
     * @return void
     */
    public static void setPrimaryDeviceMode(int mode) {
        putInt(WmcApplication.getContext(), "primary_device_mode", mode);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_PRIMARYDEVICE,
                DeviceUtils.isPrimaryDevice());
    }

    public static void setSendImDisplayNotificationEnabled(boolean enabled) {
        putBoolean(WmcApplication.getContext(), "im_send_display_notification", enabled);
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_SENDIMDISPLAYNOTIFICATIONENABLED, enabled);
    }

    /**
     * Methods that handle Contacts Preferences values 
     */
    
    public static ContactsSortMode getContactsSortMode() {
        int value = getInt(sContext, "contacts_list_sort_mode",
                SettingsManager.getInstance().getListDefaultValue("setting_sort_contacts"));
        return ContactsSortMode.values()[value];
    }

    public static void setContactsSortMode(ContactsSortMode mode) {
        putInt(sContext, "contacts_list_sort_mode", mode.ordinal());
    }

    public static ContactsViewMode getContactsViewMode() {
    	int defaultValue = SettingsManager.getInstance().getListDefaultValue("setting_view_contacts_as");
        int value = getInt(sContext, "contacts_list_view_mode", defaultValue);
        return ContactsViewMode.values()[value];
    }

    public static void setContactsViewMode(ContactsViewMode mode) {
        putInt(sContext, "contacts_list_view_mode", mode.ordinal());
    }

    public static boolean isRawContactsIntegrationEnabled() {
        return getBoolean(sContext, "contacts_raw_contacts_enabled", SettingsManager.getInstance()
                .getToggleDefaultValue("setting_raw_contacts_enabled"));
    }

    public static void setRawContactsIntegrationEnabled(boolean value) {
        putBoolean(sContext, "contacts_raw_contacts_enabled", value);
    }

    public static ContactsDataSource getContactsDataSource() {
    	int defaultValue = SettingsManager.getInstance().getListDefaultValue("setting_contacts_source");
        int value = getInt(sContext, "contacts_data_source", defaultValue);
        return ContactsDataSource.values()[value];
    }

    public static void setContactsDataSource(ContactsDataSource mode) {
        putInt(sContext, "contacts_data_source", mode.ordinal());
    }

    public static boolean isUseJoynEditScreenEnabled() {
        return getContactsDataSource() == ContactsDataSource.NAB
                || (AndroidContactsCompatibilityHelper.hasNameRawContactId() && getBoolean(sContext,
                		"contacts_use_joyn_edit_screen",
                        SettingsManager.getInstance().getToggleDefaultValue("setting_use_joyn_edit_screen")));
    }

    public static void setUseCustomEditScreen(boolean value) {
        putBoolean(sContext, "contacts_use_joyn_edit_screen", value);
    }

    public static String getBasicHomeScreenContacts() {
        return getString(sContext, "contacts_basic_home_screen_contacts", "");
    }

    public static void setBasicHomeScreenContacts(String value) {
        putString(sContext, "contacts_basic_home_screen_contacts", value);
    }

    public static void setLastContactsPageSeen(int pageIndex) {
        putInt(sContext, "contacts_list_lastpage_seen", pageIndex);
    }

    public static int getLastContactsPageSeen() {
        return getInt(sContext, "contacts_list_lastpage_seen", -1);
    }

    public static ChatValues.SendAsXMS getSendAsXms() {
        int value = getInt(sContext, "setting_send_as_xms", -1);
        if (value != -1 && value < ChatValues.SendAsXMS.values().length) {
            return ChatValues.SendAsXMS.values()[value];
        }
        int defaultValue = SettingsManager.getInstance().getListDefaultValue("setting_send_as_xms");
        return ChatValues.SendAsXMS.values().length > defaultValue ? ChatValues.SendAsXMS.values()[defaultValue]
                : ChatValues.SendAsXMS.values()[0];
    }

    public static void setSendAsXms(ChatValues.SendAsXMS mode) {
        putInt(sContext, "setting_send_as_xms", mode.ordinal());
    }

    public static boolean isChatMultilineInputEnabled() {
        return getBoolean(sContext, "setting_chat_multiline", SettingsManager.getInstance()
                .getToggleDefaultValue("setting_multiline_input"));
    }

    public static void setChatMultilineInputEnabled(boolean value) {
        putBoolean(sContext, "setting_chat_multiline", value);
    }

    public static boolean isVoWifiNotificationsEnabled() {
        return getBoolean(sContext, "vowifi_notifications_enabled", true);
    }

    public static void setVoWifiNotificationsEnabled(boolean value) {
        putBoolean(sContext, "vowifi_notifications_enabled", value);
    }

    public static void setVoWifiWhitelist(Map<String, Boolean> whiteList) {
        Preferences.putMap(sContext, whiteList, "vowifi_whitelist");

        List<String> whitelstArray = new LinkedList<>();
        for (Map.Entry<String, Boolean> entry : whiteList.entrySet()) {
            if (entry.getValue())
                whitelstArray.add(entry.getKey());
        }
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_VOICEOVERWIFISSIDS, whitelstArray);
    }

    public static Map<String, Boolean> getVoWifiWhitelist() {
        return Preferences.getMap(sContext, "vowifi_whitelist");
    }

    public static boolean isImageResizeDialogEnabled() {
        return getBoolean(sContext, "dialog_resize_enable", true) && FileTransferUtils.DEFAULT_IMAGE_FT_SIZE == null;
    }

    public static void setResizeDialogEnabled(boolean enabled) {
        putBoolean(sContext, "dialog_resize_enable", enabled);
    }

    public static boolean isVideoResizeDialogEnabled() {
        return getBoolean(sContext, "dialog_video_resize_enable", true) && FileTransferUtils.DEFAULT_VIDEO_FT_SIZE == null;
    }

    public static void setVideoResizeDialogEnabled(boolean enabled) {
        putBoolean(sContext, "dialog_video_resize_enable", enabled);
    }

    public static FileTransferValues.MediaSize getImageResize() {
        if (FileTransferUtils.DEFAULT_IMAGE_FT_SIZE != null)
            return FileTransferValues.MediaSize.mediaSizeFromView(FileTransferUtils.DEFAULT_IMAGE_FT_SIZE);

        int value = getInt(sContext, "setting_resize_dimension", -1);
        if (value != -1 && value < FileTransferValues.MediaSize.values().length) {
            return FileTransferValues.MediaSize.values()[value];
        }
        int defaultValue = SettingsManager.getInstance().getListDefaultValue("setting_resize_size");
        return FileTransferValues.MediaSize.values().length > defaultValue ? FileTransferValues.MediaSize.values()[defaultValue]
                : FileTransferValues.MediaSize.values()[0];
    }

    public static void setImageResize(FileTransferValues.MediaSize mode) {
        putInt(sContext, "setting_resize_dimension", mode.ordinal());
    }

    public static FileTransferValues.MediaSize getVideoResize() {
        if (FileTransferUtils.DEFAULT_VIDEO_FT_SIZE != null)
            return FileTransferValues.MediaSize.mediaSizeFromView(FileTransferUtils.DEFAULT_VIDEO_FT_SIZE);

        int value = getInt(sContext, "setting_video_resize_dimension", -1);
        if (value != -1 && value < FileStorePath.View.values().length) {
            return FileTransferValues.MediaSize.values()[value];
        }
        int defaultValue = SettingsManager.getInstance().getListDefaultValue("setting_video_resize_size");
        return FileTransferValues.MediaSize.values().length > defaultValue ? FileTransferValues.MediaSize.values()[defaultValue]
                : FileTransferValues.MediaSize.values()[0];
    }

    public static void setVideoResize(FileTransferValues.MediaSize mode) {
        putInt(sContext, "setting_video_resize_dimension", mode.ordinal());
    }

    public static boolean isRecordHdVideoEnabled() {
        return getBoolean(sContext, "setting_record_hd_video", SettingsManager.getInstance()
                .getToggleDefaultValue("setting_record_hd_video"));
    }

    public static void setRecordHdVideoEnabled(boolean value) {
        putBoolean(sContext, "setting_record_hd_video", value);
    }

    public static CallValues.ImageSharpen getImageSharpen() {
        int value = getInt(sContext, "general_image_sharpen", -1);
        if (value != -1 && value < CallValues.ImageSharpen.values().length) {
            return CallValues.ImageSharpen.values()[value];
        }
        int defaultValue = SettingsManager.getInstance().getListDefaultValue("setting_image_sharpen");
        return CallValues.ImageSharpen.values().length > defaultValue ? CallValues.ImageSharpen.values()[defaultValue]
                : CallValues.ImageSharpen.values()[0];
    }

    public static void setImageSharpen(CallValues.ImageSharpen mode) {
        putInt(sContext, "general_image_sharpen", mode.ordinal());
    }
    
    /**
     * Method that returns the current VideoQuality in use
     * 
     * @return AppSettingsDefault.VideoQuality - The VideoQuality in use
     */
    public static AppSettingsDefault.VideoQuality getVideoQualityCellular() {
        int value = getInt(sContext, "video_quality_cellular",
                SettingsManager.getInstance().getListDefaultValue("video_quality_cellular"));
        return AppSettingsDefault.VideoQuality.values()[value];
    }

    /**
     * Method that save the current status for the VideoQuality in use
     * 
     * @param mode - The current VideoQuality
     * @return void
     */
    public static void setVideoQualityCellular(AppSettingsDefault.VideoQuality mode) {
        putInt(sContext, "video_quality_cellular", mode.ordinal());
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_VIDEOQUALITYCELLULAR, mode);
    }
    
    /**
     * Method that returns the current WideBand VideoQuality in use
     * 
     * @return AppSettingsDefault.VideoQuality - The WideBand VideoQuality in use
     */
    public static AppSettingsDefault.VideoQuality getVideoQualityWideband() {
        int value = getInt(sContext, "video_quality_wideband",
                SettingsManager.getInstance().getListDefaultValue("video_quality_wideband"));
        return AppSettingsDefault.VideoQuality.values()[value];
    }
    
    /**
     * Method that save the current status for the WideBand VideoQuality in use
     * 
     * @param mode - The current WideBand VideoQuality
     * @return void
     */
    public static void setVideoQualityWideband(AppSettingsDefault.VideoQuality mode) {
        putInt(sContext, "video_quality_wideband", mode.ordinal());
        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_VIDEOQUALITYWIDEBAND, mode);
    }

    /**
     * Method that get and set the current app appearance theme
     * 
     * @return String - The current appearance theme
     */
    public static String getCurrentTheme() {
        return getString(sContext, "application_theme", null);
    }

    public static void setCurrentTheme(String theme) {
        putString(sContext, "application_theme", theme);
    }

    /**
     * Method that returns the current font size ratio for the app
     * 
     * @return float - The current font size ratio
     */
    public static float getFontRatio() {
        List<FontSize> availableSizes = FontUtils.getFontSizes(sContext);
        int defaultSizePos = SettingsManager.getInstance().getListDefaultValue("setting_font_size");
        return getFloat(sContext, "font_size", availableSizes.get(defaultSizePos).getRatio());
    }

    /**
     * Method that store the current font size ratio for the app
     * 
     * @param ratio - The new font size ratio
     */
    public static void setFontRatio(float ratio) {
        putFloat(sContext, "font_size", ratio);
    }

    /**
     * Method that get the default App action on call, value saved on shared preferences
     * 
     * @return int - The default call action
     */
    public static int getDefaultCallAppAction() {
        int defaultCallAppPos = SettingsManager.getInstance().getListDefaultValue("setting_default_call_app");
        
        if (!contains(sContext, "default_call_app")) {
            List<String> callActions = CallUtils.CallActions.getDefaultAppActions();
            if (defaultCallAppPos > callActions.size()) {
                return 0;
            }
        }
        return getInt(sContext, "default_call_app", defaultCallAppPos);
    }

    /**
     * Method that set the default App action on call
     * 
     * @param action - The new default call action value
     * 
     * @return void
     */
    public static void setDefaultCallAppAction(int action) {
        putInt(sContext, "default_call_app", action);
    }

    /**
     * Method that get the current state for dontInterceptNextCSCall param
     * 
     * @return boolean - The current state for dontInterceptNextCSCall param
     */
    public static boolean shouldInterceptNextCSCall() {
        return getBoolean(sContext, "dont_intercept_next_call", true);
    }

    /**
     * Method that set the current state for dontInterceptNextCSCall param
     * 
     * @param state - The new state for dontInterceptNextCSCall param
     * 
     * @return void
     */
    public static void setShouldInterceptNextCSCall(boolean state) {
        putBoolean(sContext, "dont_intercept_next_call", state);
    }

    /**
     * Notifications preferences
     */
    public static boolean isGoogleCloudNotificationsEnabled() {
        return getBoolean(sContext, "google_cloud_messaging_notifications",
                SettingsManager.getInstance().isSettingAvailable("setting_googlecloudmessaging") &&
                        SettingsManager.getInstance().getToggleDefaultValue("setting_googlecloudmessaging"));
    }

    public static void setGoogleCloudNotificationsEnabled(boolean value) {
        putBoolean(sContext, "google_cloud_messaging_notifications", value);
    }

    public static boolean hasNotificationInBackground() {
        return getBoolean(sContext, "settings_notification_background", SettingsManager.getInstance()
                .getToggleDefaultValue("setting_notification_background"));
    }

    public static void setNotificationInBackground(boolean value) {
        putBoolean(sContext, "settings_notification_background", value);
    }
    
    public static boolean hasNotificationInForeground() {
        return getBoolean(sContext, "settings_notification_foreground", SettingsManager.getInstance()
                .getToggleDefaultValue("setting_notification_foreground"));
    }

    public static void setNotificationInForeground(boolean value) {
        putBoolean(sContext, "settings_notification_foreground", value);
    }

    public static boolean hasNotificationChat() {
        return (hasNotificationInBackground() || hasNotificationInForeground()) && getBoolean(sContext, 
                "settings_notification_chat", SettingsManager.getInstance().getToggleDefaultValue("setting_notification_chat"));
    }

    public static void setNotificationChat(boolean value) {
        putBoolean(sContext, "settings_notification_chat", value);
    }

    public static boolean hasNotificationGroupChat() {
        return (hasNotificationInBackground() || hasNotificationInForeground()) && getBoolean(sContext, "settings_notification_group_chat", SettingsManager.getInstance()
                .getToggleDefaultValue("setting_notification_group_chat"));
    }

    public static void setNotificationGroupChat(boolean value) {
        putBoolean(sContext, "settings_notification_group_chat", value);
    }
    
    public static boolean getNotificationPlaySound() {
        return (hasNotificationInBackground() || hasNotificationInForeground()) && 
                getBoolean(sContext, "setting_notification_play_sound", SettingsManager.getInstance()
                        .getToggleDefaultValue("setting_notification_play_sound"));
    }
    
    public static boolean getInChatNotificationPlaySound() {
        return (hasNotificationInForeground()) && 
                getBoolean(sContext, "setting_notification_in_chat_play_sound", SettingsManager.getInstance()
                        .getToggleDefaultValue("setting_notification_in_chat_play_sound"));
    }
    
    public static void setNotificationMuteAllGroupChat(boolean state) {
    	 putBoolean(sContext, "settings_notification_mute_group_chat", state);
    }
    
    public static boolean isNotificationMuteAllGroupChat() {
    	return getBoolean(sContext, "settings_notification_mute_group_chat", false);
    }
    
    /**
     * Method that changes the setting value for "Notifications Sound"
     * 
     * @param value - The new state for the setting
     */
    public static void setNotificationPlaySound(boolean value) {
        putBoolean(sContext, "setting_notification_play_sound", value);
    }
    
    /**
     * Method that changes the setting value for "In chat notifications Sound"
     * 
     * @param value - The new state for the setting
     */
    public static void setInChatNotificationPlaySound(boolean value) {
        putBoolean(sContext, "setting_notification_in_chat_play_sound", value);
    }
    
    public static boolean getNotificationVibrate() {
        return (hasNotificationInBackground() || hasNotificationInForeground()) &&
                getBoolean(sContext, "setting_notification_vibrate", SettingsManager.getInstance()
                        .getToggleDefaultValue("setting_notification_vibrate"));
    }
    
    public static void setNotificationVibrate(boolean value) {
        putBoolean(sContext, "setting_notification_vibrate", value);
    }

    public static void setFirstSlideCompleted(boolean value) {
        putBoolean(sContext, "recent_sliding_pane_layout_first_slide", value);
    }

    public static boolean isFirstSlideCompleted() {
        return getBoolean(sContext, "recent_sliding_pane_layout_first_slide", false);
    }
    
    public static void setImageCacheSize(int size) {
        putInt(sContext, "settings_disk_cache_size", size);
    }
    
    public static int getImageCacheSize() {
        return getInt(sContext, "settings_disk_cache_size", ImageCache.ImageCacheParams.getDiskCacheDefaultSize());
    }

    public static void setCsCallsBarPosition(int mYPosition) {
        Preferences.putInt(sContext, "cs_call_bar_position", mYPosition);
    }

    public static int getCsCallsBarPosition() {
        return Preferences.getInt(sContext, "cs_call_bar_position", 0);
    }

    public static void setCsCallsBarOpen(boolean mBarState) {
        Preferences.putBoolean(sContext, "cs_call_bar_open", mBarState);
    }

    public static boolean isCsCallsBarOpen() {
        return Preferences.getBoolean(sContext, "cs_call_bar_open", true);
    }

    public static void setShowKitKatSmsDialog(boolean show) {
        Preferences.putBoolean(sContext, "kit_kat_sms", show);
    }

    public static boolean showKitKatSmsDialog() {
        return getBoolean(sContext, "kit_kat_sms", true);
    }

    public static String getApplicationLanguage() {
        return Preferences.getString(sContext, "application_language", null);
    }

    public static void setApplicationLanguage(String language) {
        Preferences.putString(sContext, "application_language", language);
    }

    public static void setRecentStickers(String value) {
        Preferences.putString(sContext, "recent_stickers", value);
    }

    public static String getRecentStickers() {
        return Preferences.getString(sContext, "recent_stickers", "");
    }

    public static void setLastConfigSuccessful(boolean success) {
        Preferences.putBoolean(sContext, "last_config_successful", success);
    }

    public static boolean wasLastConfigSuccessful() {
        return getBoolean(sContext, "last_config_successful", false);
    }

    public static void setIsSessionEnabled(boolean enabled) {
        Preferences.putBoolean(sContext, "is_session_enabled", enabled);
    }

    public static boolean isSessionEnabled() {
        return Preferences.getBoolean(sContext, "is_session_enabled", false);
    }

    public static void setTermsAndConditionsAccepted(boolean accepted) {
        Preferences.putBoolean(sContext, "terms_and_conditions_accepted", accepted);
    }

    public static void setMyUri(String myUri) {
        Preferences.putString(sContext, "my_uri", myUri);
    }

    public static String getMyUri() {
        return Preferences.getString(sContext, "my_uri", "");
    }

    /**
     * Method that returns all the additional config params in the form of a map of key-value pair.
     *
     * @return Map containing the additional config params
     */
    public static Map<String, String> getAdditionalConfigSettings() {
        // Obtain and parse the string
        String configString = Preferences.getString(sContext, "additional_config_params", "");
        Map<String, String> additionalConfigParams;
        if (TextUtils.isEmpty(configString)) {
            additionalConfigParams = new HashMap<>();
        } else {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(configString);
            } catch (JSONException e) {
                ReportManagerAPI.warn("Preferences", "Failed parsing the additional config settings. json=" + configString);
                return new HashMap<>();
            }
            additionalConfigParams = new HashMap<>();
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = null;
                try {
                    key = it.next();
                    String value = jsonObject.getString(key);
                    additionalConfigParams.put(key, value);
                } catch (JSONException e) {
                    ReportManagerAPI.warn("Preferences", "Failed obtaining one of the additional config keys. key=" + key);
                }
            }
        }
        return additionalConfigParams;
    }

    /**
     * Used to store String with all contacts ringtones configuration
     *
     * @param newValue String with all the data
     */
    public static void setContactsCustomNotificationRingtones(String newValue) {
        Preferences.putString(sContext, "contacts_custom_notifications", newValue);
    }

    /**
     * Used to get String with all contact custom ringtones data
     *
     * @return String with all the data
     */
    public static String getContactsCustomNotificationRingtones() {
        return Preferences.getString(sContext, "contacts_custom_notifications", "");
    }

    /**
     * Used to set all Muted group chats
     *
     * @param muted - The UriList that has all the spamGroups
     */
    public static void setMutedGroupChats(String muted) {
        Preferences.putString(sContext, "preferences_muted_groupchats", muted);
    }

    /**
     * Used to gets all Muted group chats
     *
     * @return String with UriList that has all the spam groups
     */
    public static String getMutedGroupChats() {
        return Preferences.getString(sContext, "preferences_muted_groupchats", null);
    }

    /**
     * Used to store stickers store last update
     *
     * @param timestamp store the current timestamp
     */
    public static void setStoreLastUpdate(long timestamp) {
        Preferences.putLong(sContext, "stickers_last_update", timestamp);
    }

    /**
     * Used to get the last time that stickers was store updated.
     *
     * @return last update timestamp, or -1 if never updated.
     */
    public static long getStoreLastUpdate() {
        return Preferences.getLong(sContext, "stickers_last_update", -1);
    }

    public static void tryToRegisterOnNextResume(boolean registerNextResume) {
        Preferences.putBoolean(sContext, "setting_register_next_resume", registerNextResume);
    }

    public static boolean shouldRegisterOnNextResume() {
        return Preferences.getBoolean(sContext, "setting_register_next_resume", false);
    }

    public static void setFirstValidConfigDate() {
        putLong(sContext, "first_valid_configuration", System.currentTimeMillis());
    }

    public static long getFirstValidConfigDateInMillis() {
        return getLong(sContext, "first_valid_configuration", 0);
    }

    public static void setLastLocation(float lat, float lon) {
        Preferences.putFloat(sContext, "preferences_last_location_lat", lat);
        Preferences.putFloat(sContext, "preferences_last_location_lon", lon);
    }

    public static LatLng getLastLocation() {
        double mLat = Preferences.getFloat(sContext, "preferences_last_location_lat", 0);
        double mLon = Preferences.getFloat(sContext, "preferences_last_location_lon", 0);
        return (mLat == 0 && mLon == 0) ? null : new LatLng(mLat, mLon);
    }

    public static void resetDbKey() {
        remove(sContext, "db_key");
    }

    public static String getStoredUserAlias() {
        return Preferences.getString(sContext, "stored_alias", null);
    }

    public static void setStoredAlias(String newAlias) {
        Preferences.putString(sContext, "stored_alias", newAlias);
    }

    /**
     * Method that stores/saves the collection of installed packages in the form of a key-value map. The key is the packageName / appId and the value is
     * the version code.
     *
     * @param packages Map containing the collection of packages
     */
    public static void setInstalledPackages(Map<String, Integer> packages) {
        Preferences.putString(sContext, "installed_packages", new JSONObject(packages).toString());
    }

    /**
     * Method that returns the collection of installed packages in the form of a key-value map. The key is the packageName / appId and the value is
     * the version code.
     *
     * @return Map containing the collection of packages
     */
    public static Map<String, Integer> getInstalledPackages() {
        // Obtain and parse the string
        String jsonString = Preferences.getString(sContext, "installed_packages", "");
        Map<String, Integer> map;
        if (TextUtils.isEmpty(jsonString)) {
            map = new HashMap<>();
        } else {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                ReportManagerAPI.warn("Preferences", "Failed parsing the list of installed packages. json=" + jsonString);
                return new HashMap<>();
            }
            map = new HashMap<>();
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String packageName = null;
                try {
                    packageName = it.next();
                    int versionCode = jsonObject.getInt(packageName);
                    map.put(packageName, versionCode);
                } catch (JSONException e) {
                    ReportManagerAPI.warn("Preferences",
                            "Failed parsing the list of installed packages. key=" + packageName);
                }
            }
        }
        return map;
    }

    /**
     * Stores the set of pending preloaded package ids.
     */
    public static void setPendingPreloadedPackages(Set<String> packages) {
        putStringSet(sContext, "pending_preloaded_packages", packages);
    }

    public static Set<String> getPendingPreloadedPackages() {
        return getStringSet(sContext, "pending_preloaded_packages");
    }

    /**
     * Method to set call waiting status
     * 
     * @param state - Setting status
     * 
     * @return void
     */
    public static void setCallWaitingEnable(boolean state) {
        putBoolean(sContext, "calls_call_waiting_enable", state);

        AppSettingsHandler.notifySettingChanged(Settings.APPSETTINGS_CALLWAITINGENABLE, state);
    }

    /**
     * Method to return the call waiting satus
     *
     * @return boolean
     */
    public static boolean isCallWaitingEnable() {
        return getBoolean(sContext, "calls_call_waiting_enable", true);
    }

    public static boolean isCallSynchronizationActive() {
        return getBoolean(sContext, "calls_synchronization_enable", ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_synchronization_enabled"));
    }

    public static long getLastSuccessCSCallTimestamp() {
        return getLong(sContext, "preferences_calls_cs_last_call_timestamp", -1);
    }

    public static void setLastSuccessCSCallTimestamp(long time) {
        putLong(sContext, "preferences_calls_cs_last_call_timestamp", time);
    }

    public static boolean showUndeliveredMessagesNotification() {
        return getBoolean(sContext, "settings_undelivered_messages_notification", true);
    }

    public static void setShowUndeliveredMessagesNotification(boolean showNotification) {
        putBoolean(sContext, "settings_undelivered_messages_notification", showNotification);
    }

    public static String getLastIMEI() {
        return getString(sContext, "settings_imei", "");
    }

    public static void setLastIMEI(String key) {
        putString(sContext, "settings_imei", key);
    }

    public static boolean isSMSQueuedSyncEnabled() {
        return getBoolean(sContext, "settings_sms_queued_sync_enabled", false);
    }

    /**
     * Stores the ids of the welcome wizard pages already shown
     */
    public static void setWelcomeWizardPagesShown(Set<String> seenPages) {
        putStringSet(sContext, "welcomewizard_pages_shown", seenPages);
    }

    public static Set<String> getWelcomeWizardPagesShown() {
        return getStringSet(sContext, "welcomewizard_pages_shown");
    }

    /*** EUCR ***/
    /**
     * Returns the last received EUCR JSON.
     */
    public static String getAppUpgradeJSON() {
        return Preferences.getString(sContext, "app_upgrade_json", "");
    }

    /**
     * Saves or deletes the current EUCR JSON state.
     *
     * @param json the JSON string to be saved. Pass null to reset the EUCR state
     */
    public static void setAppUpgradeJSON(String json) {
        Preferences.putString(sContext, "app_upgrade_json", json);
    }

    /**
     * Resets the EUCR state and EUCR version.
     */
    public static void resetAppUpdateLogic() {
        Editor editor = Preferences.getEditor(sContext);
        editor.remove("app_upgrade_json");
        editor.remove("app_upgrade_version").apply();
    }

    /**
     * Returns the last valid EUCR version.
     */
    public static int getEUCRVersion() {
        return Preferences.getInt(sContext, "app_upgrade_version", 0);
    }
    
    public static boolean getIsAppLocked() {
        return Preferences.getBoolean(sContext, "app_upgrade_locked", false);
    }
    
    public static void setIsAppLocked(boolean isLocked) {
        putBoolean(sContext, "app_upgrade_locked", isLocked);
    }

    /**
     * Sets the EUCR version to be the one received in the EUCR JSON.
     */
    public static void setEUCRVersion(int version) {
        Preferences.putInt(sContext, "app_upgrade_version", version);
    }

    public static boolean isLoadSoundsFirstTime() {
        return Preferences.getBoolean(sContext, "load_sounds_first_time", true);
    }

    public static void setLoadSoundsDone() {
        Preferences.putBoolean(sContext, "load_sounds_first_time", false);
    }

}
