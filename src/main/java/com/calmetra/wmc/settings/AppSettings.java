package com.calmetra.wmc.settings;

import android.util.Pair;

import com.dortatra.wcl.AppSettingsDefinitionsFormatData;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <b> Provides the application specific settings to the core library </b>
 */
public class AppSettings extends AppSettingsDefault {

    // -----------------------------------
    // File location settings
    // -----------------------------------

    /**
     * Obtains the location where received file transfer files should be transferred to.
     *
     * @return The absolute path
     */
    @Override
    public String getReceivedFilesPath() {
        return Preferences.getReceivedFilesPath(StorageManager.getInstance().getDefaultPath());
    }

    /**
     * Obtains the location where avatar files should be transferred to.
     *
     * @return The absolute path
     */
    @Override
    public String getAvatarFilesPath() {
        return Preferences.getAvatarFilesPath(StorageManager.getInstance().getDefaultPath());
    }

    /**
     * Obtains the path to the audio call sound files
     *
     * @return The audio call sound file path, or an empty string for unknown sound types
     */
    @Override
    public String getSoundFilePath(int callEventType, String eventCode) {

        // All sound files live directly under the app's internal files directory.
        final String filesDir = COMLib.getContext().getFilesDir().getAbsolutePath();

        String path = "";
        // Only event types 0, 1, 2, 3, 5 and 6 map to a file; any other value, including 4,
        // returns the empty string.
        switch (callEventType) {
            case 1:
                path = filesDir + "/call-calling.wav";
                break;
            case 3:
                path = filesDir + "/call-end.wav";
                break;
            case 2:
                path = filesDir + "/call-dial.wav";
                break;
            case 6:
                path = filesDir + "/call-fast-busy.wav";
                break;
            case 0:
                path = filesDir + "/call-busy.wav";
                break;
            case 5:
                path = filesDir + "/call-waiting.wav";
                break;
        }
        return path;
    }

    /**
     * Obtains the location where temporary files should be transferred to.
     *
     * @return The absolute path
     */
    @Override
    public String getTemporaryFilesPath() {
        return Preferences.getTemporaryFilesPath(StorageManager.getInstance().getDefaultPath());
    }

    // -----------------------------------
    // Auto accept File Transfer from outside my address book
    // -----------------------------------

    /**
     * Obtains the auto accept configuration for receiving FT from outside my address book
     * (automatically or after user's confirmation) on WiFi and mobile
     *
     * @return The auto accept configuration
     */
    @Override
    public FTAutoAccept getFtAutoAcceptCfg() {
        // The boolean preference maps only to YES or NO; no other FTAutoAccept value is returned
        // from here.
        return Preferences.getFtAutoAcceptCfg() ? FTAutoAccept.FT_AUTO_ACCEPT_YES :
                FTAutoAccept.FT_AUTO_ACCEPT_NO;
    }

    /**
     * Obtains the auto accept configuration for state of the auto accept setting for the Automatic
     * file transfer
     *
     * @return The auto accept from address book configuration enabled state
     */
    @Override
    public boolean getFtAutoAcceptAddressBookOnlyCfg() {
        return Preferences.getFtAutoAcceptAddressBookOnlyCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Images on mobile (automatically or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptMobileImagesCfg() {
        return Preferences.getFtAutoAcceptMobileImagesCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Videos on mobile (automatically or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptMobileVideosCfg() {
        return Preferences.getFtAutoAcceptMobileVideosCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Audio on mobile (automatically or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptMobileAudiosCfg() {
        return Preferences.getFtAutoAcceptMobileAudiosCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Other types  on mobile (automatically or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptMobileOtherCfg() {
        return Preferences.getFtAutoAcceptMobileOtherCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Images on WiFi (automatically or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptWifiImagesCfg() {
        return Preferences.getFtAutoAcceptWifiImagesCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Videos on WiFi (automatically or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptWifiVideosCfg() {
        return Preferences.getFtAutoAcceptWifiVideosCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Audios on WiFi (automatically or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptWifiAudiosCfg() {
        return Preferences.getFtAutoAcceptWifiAudiosCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Other types on WiFi (automatically or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptWifiOtherCfg() {
        return Preferences.getFtAutoAcceptWifiOtherCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Images on Roaming (or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptRoamingImagesCfg() {
        return Preferences.getFtAutoAcceptRoamingImagesCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Videos on Roaming (or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptRoamingVideosCfg() {
        return Preferences.getFtAutoAcceptRoamingVideosCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Audios on Roaming (or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptRoamingAudiosCfg() {
        return Preferences.getFtAutoAcceptRoamingAudiosCfg();
    }

    /**
     * Obtains the auto accept configuration for receiving Other types on Roaming (or after user's
     * confirmation).
     *
     * @return The auto accept configuration
     */
    @Override
    public boolean getFtAutoAcceptRoamingOtherCfg() {
        return Preferences.getFtAutoAcceptRoamingOtherCfg();
    }

    // -----------------------------------
    // Settings Roaming (Content Transfer)
    // -----------------------------------

    /**
     * This property stores what type of access is enabled for content transfer (file transfer)
     * while roaming or using mobile network
     *
     * @return one of RoamingAccess flags
     */
    @Override
    public RoamingAccess getRoamingAccessType() {
        return Preferences.getRoamingAccessType();
    }

    /**
     * Obtains the configuration for the auto accept for media transfer when roaming or in mobile networks
     *
     * @return The state of the property
     */
    @Override
    public boolean getRoamingAutoAcceptCfg() {
        return Preferences.getRoamingAutoAcceptCfg();
    }

    // -----------------------------------
    // SMS & MMS
    // -----------------------------------

    /**
     * Obtains the configuration for the incoming xms intercept functionality
     *
     * @return The state of the incoming xms intercept functionality
     */
    @Override
    public boolean isXmsInterceptActive() {
        // Comes from the "Configurations" module argument rather than a user preference.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms");
    }

    /**
     * Checks if the Mms User Settings are active
     *
     * @return true if the Mms User Settings are active
     */
    @Override
    public boolean isMmsUserSettingsActive() {
        return Preferences.isMmsUserSettingsActive();
    }

    /**
     * Checks if the Mms request delivery report is active in the user settings
     *
     * @return true if Mms request delivery report is active, false otherwise
     */
    @Override
    public boolean isMmsRequestDeliveryReportActive() {
        return Preferences.isMmsRequestDeliveryReportActive();
    }

    /**
     * Checks if the Mms send delivery report is active in the user settings
     *
     * @return true if the Mms send delivery report is active, false otherwise
     */
    @Override
    public boolean isMmsSendDeliveryReportActive() {
        return Preferences.isMmsSendDeliveryReportActive();
    }

    /**
     * Checks if the Mms request read report is active in the user settings
     *
     * @return true if the Mms request read report is active, false otherwise
     */
    @Override
    public boolean isMmsRequestReadReportActive() {
        return Preferences.isMmsRequestReadReportActive();
    }

    /**
     * Checks if the Mms send read report is active in the user settings
     *
     * @return true if the Mms send read report is active, false otherwise
     */
    @Override
    public boolean isMmsSendReadReportActive() {
        return Preferences.isMmsSendReadReportActive();
    }

    /**
     * Gets the mmsc url defined by the user
     *
     * @return The mmsc url defined by the user
     */
    @Override
    public String getMmscUrl() {
        return Preferences.getMmscUrl();
    }

    /**
     * Gets the mms proxy host defined by the user
     *
     * @return The proxy host defined by the user
     */
    @Override
    public String getMmsProxyHost() {
        return Preferences.getMmsProxyHost();
    }

    /**
     * Gets the proxy port defined by the user
     *
     * @return The proxy port defined by the user
     */
    @Override
    public int getMmsProxyPort() {
        return Preferences.getMmsProxyPort();
    }

    /**
     * Gets the mms maximum size allowed.
     *
     * @return The maximum size for the mms
     */
    @Override
    public int getMaxMmsSize() {
        // Fixed value, not user configurable, unlike the surrounding MMS settings read from
        // Preferences.
        return 256000;
    }

    /**
     * Obtains configuration that defines the maximum timeago of a received Mms that it will be
     * accepted.
     *
     * @return maximum timeago of a received Mms it will be accepted, in milliseconds
     */
    @Override
    public long getMmsAutoAcceptCfgTimeMillis() {
        // Value is in milliseconds, as the core library expects.
        return Preferences.getMmsAutoAcceptCfgTimeMillis();
    }

    /**
     * Obtains configuration that defines the maximum timeago of a received Mms that it will be
     * accepted when the device is under roaming.
     *
     * @return maximum timeago of a received Mms it will be accepted, in milliseconds
     */
    @Override
    public long getMmsRoamingAutoAcceptCfgTimeMillis() {
        return Preferences.getMmsRoamingAutoAcceptCfgTimeMillis();
    }

    /**
     * Obtains the Video Quality setting for calls performed on mobile network
     *
     * @return The Video Quality setting
     */
    @Override
    public VideoQuality getVideoQualityCellular() {
        return Preferences.getVideoQualityCellular();
    }

    /**
     * Obtains the Video Quality setting for calls performed on wideband network
     *
     * @return The Video Quality setting
     */
    @Override
    public VideoQuality getVideoQualityWideband() {
        return Preferences.getVideoQualityWideband();
    }

    /**
     * Obtains the state of WMC master switch enabled
     *
     * @return The property state
     */
    @Override
    public boolean isMasterSwitchEnabled() {
        return Preferences.isMasterSwitchEnabled();
    }

    /**
     * Obtains whether the app is running on a primary or secondary device
     *
     * @return true if running on a primary device
     */
    @Override
    public boolean isPrimaryDevice() {
        return DeviceUtils.isPrimaryDevice();
    }

    /**
     * Obtains the state of the display notifications enabled
     *
     * @return The property state
     */
    @Override
    public boolean isSendImDisplayNotificationEnabled() {
        return Preferences.isSendImDisplayNotificationEnabled();
    }

    /**
     * Get the status of Use Last Active config setting and check that displaying the last active is not hidden
     *
     * @return true if the last active is used
     */
    @Override
    public boolean isUseLastActiveEnabled() {
        // True only when the user preference is on and the "display_last_active" argument resolves
        // to something other than HIDDEN. HIDDEN is also passed as the fallback, so it yields
        // false too.
        return Preferences.isUseLastActiveEnabled() && Utils.stringToEnum(ChatValues.LastActive.class, ModuleManager
                .getInstance().getStringArgument("Recent", "display_last_active"), ChatValues.LastActive.HIDDEN) != ChatValues.LastActive.HIDDEN;
    }

    /**
     * Checks if this is the first run, i.e. the wizard has not been shown yet or has no first shown date.
     *
     * @return wizard state
     */
    @Override
    public boolean isFirstRun() {
        // Either condition counts as first run: the wizard flag is unset, or the first-shown date
        // was never stored (0).
        return !Preferences.hasWizardBeenShown(COMLib.getContext()) || Preferences.getFirstWizardShownDate() == 0;
    }

    /**
     * Gets the OIR override
     *
     * @return The OIR override
     */
    @Override
    public OIROverride getOIROverride() {
        return Preferences.getOIROverride();
    }

    /**
     * Obtains the configuration for TIP
     *
     * @return true if enabled
     */
    @Override
    public boolean getTIPEnabled() {
        return Preferences.getTIPEnabled();
    }

    /**
     * Checks if SMS delivery reports are enabled
     *
     * @return TRUE if enabled, FALSE otherwise
     */
    @Override
    public boolean isSMSDeliveryReportsEnabled() {
        return Preferences.isSmsDeliveryReportActive();
    }

    /**
     * Checks if reporting is enabled
     *
     * @return TRUE if reporting is enabled
     */
    @Override
    public boolean isReportingEnabled() {
        return Preferences.isReportingEnabled();
    }

    /**
     * Gets the TIR override value
     *
     * @return The TIR override value
     */
    @Override
    public TIROverride getTIROverride() {
        return Preferences.getTIROverride();
    }

    /**
     * Gets the trial ID
     *
     * @return the trial ID
     */
    @Override
    public String getTrialId() {
        return Preferences.getTrialId();
    }

    /**
     * Gets additional configs to be applied on the config job
     *
     * @return The map with additional config settings
     */
    @Override
    public Map<String, String> getAdditionalConfigSettings(ConfigJobType type) {
        // The job type is ignored; every config job gets the same map.
        return Preferences.getAdditionalConfigSettings();
    }

    @Override
    public boolean isCallSynchronizationActive() {
        return Preferences.isCallSynchronizationActive();
    }

    @Override
    public int getReportingEnvironment() {
        // Always reports environment 0.
        return 0;
    }

    /**
     * Get list of FT extensions/mimes
     *
     * @return List of FT extensions/mimes
     */
    @Override
    public List<Pair<String, String>> getFtPluginRegexMap() {
        // A new empty list on every call, so no plugin patterns are ever supplied.
        return new ArrayList<>();
    }

    @Override
    public boolean isVoiceOverWiFiEnabled() {
        // Driven by whether the "VoWIFI" module is enabled, not by a user preference.
        return ModuleManager.getInstance().isModuleEnabled("VoWIFI");
    }

    @Override
    public boolean isCallWaitingEnabled() {
        return Preferences.isCallWaitingEnable();
    }

    @Override
    public List<String> getVoiceOverWifiSSIDs() {
        // Only whitelisted SSIDs whose flag is true are returned. An empty whitelist gives an
        // empty list, and order follows the map's iteration order.
        List<String> ssids = new LinkedList<>();
        Map<String , Boolean> whiteList = Preferences.getVoWifiWhitelist();
        for (Map.Entry<String, Boolean> ssid : whiteList.entrySet()) {
            if (ssid.getValue()) {
                ssids.add(ssid.getKey());
            }
        }
        return ssids;
    }

    @Override
    public String getFormattedString(int messageType, AppSettingsDefinitionsFormatData data) {
        String appFormatted = "";
        // Type 0 is file transfer over HTTP and type 1 is geolocation; any other type returns the
        // empty string.
        switch (messageType) {
            // File transfer over HTTP
            case 0:
                Date ftExpireDate = data.getFTExpireDate();
                String date = Utils.getFormattedDate(ftExpireDate);
                String sizeLabel = Utils.getFileSizeLabel(data.getFTSize());
                // Argument order is URL, size label, media minor type, expiry date, and must match
                // the placeholders in the format resource.
                appFormatted = WmcApplication.getContext().getString(R.string.file_transfer_http_sms_format, data.getFTURL(),
                        sizeLabel, data.getFTMediaType().getMinortype(), date);
                break;
            // Geolocation
            case 1:
                appFormatted = WmcApplication.getContext().getString(R.string.geolocation_sms_format,
                        data.getLocationAddress(), data.getLocationUrl());
                break;
        }
        return appFormatted;
    }

    @Override
    public boolean isVideoShareMobileNetworkEnabled() {
        // Always enabled, regardless of user settings.
        return true;
    }

    @Override
    public boolean isSMSQueuedSyncEnabled() {
        return Preferences.isSMSQueuedSyncEnabled();
    }
}
