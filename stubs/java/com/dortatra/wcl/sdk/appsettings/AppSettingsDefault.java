// Engine stand-in: the application settings the engine reads, with the engine's defaults.
package com.dortatra.wcl.sdk.appsettings;

import android.util.Pair;

import com.dortatra.wcl.AppSettingsDefinitionsFormatData;
import com.dortatra.wcl.COMLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: the application settings the engine reads, with the engine's defaults. The
 * application subclasses it with its own values and hands it over in the InitConfiguration.
 */
public class AppSettingsDefault {

    public enum FTAutoAccept {
        FT_AUTO_ACCEPT_DEFAULT,
        FT_AUTO_ACCEPT_YES,
        FT_AUTO_ACCEPT_NO
    }

    public enum RoamingAccess {
        ROAMING_ACCESS_DENY,
        ROAMING_ACCESS_ALLOW,
        ROAMING_ACCESS_ALWAYS_ASK
    }

    /** Originating identity restriction: network default, always restrict, never restrict. */
    public enum OIROverride {
        OIR_OVERRIDE_DEFAULT,
        OIR_OVERRIDE_RESTRICTED,
        OIR_OVERRIDE_NOT_RESTRICTED
    }

    /** Terminating identity restriction: network default, always restrict, never restrict. */
    public enum TIROverride {
        TIR_OVERRIDE_DEFAULT,
        TIR_OVERRIDE_RESTRICTED,
        TIR_OVERRIDE_NOT_RESTRICTED
    }

    public enum VideoQuality {
        VIDEO_QUALITY_LOW,
        VIDEO_QUALITY_MEDIUM,
        VIDEO_QUALITY_HIGH
    }

    /** The configuration job asking for additional settings. */
    public enum ConfigJobType {
        CONFIG_JOB_PROVISIONING,
        CONFIG_JOB_RECONFIGURATION
    }

    private String filesDir(String name) {
        return COMLib.getContext() == null ? name : COMLib.getContext().getFilesDir().getAbsolutePath() + "/" + name;
    }

    public String getReceivedFilesPath() {
        return filesDir("received");
    }

    public String getAvatarFilesPath() {
        return filesDir("avatars");
    }

    public String getSoundFilePath(int callEventType, String eventCode) {
        return null;
    }

    public String getTemporaryFilesPath() {
        return COMLib.getContext() == null ? "tmp" : COMLib.getContext().getCacheDir().getAbsolutePath();
    }

    public FTAutoAccept getFtAutoAcceptCfg() {
        return FTAutoAccept.FT_AUTO_ACCEPT_DEFAULT;
    }

    public boolean getFtAutoAcceptAddressBookOnlyCfg() {
        return false;
    }

    public boolean getFtAutoAcceptMobileImagesCfg() {
        return false;
    }

    public boolean getFtAutoAcceptMobileVideosCfg() {
        return false;
    }

    public boolean getFtAutoAcceptMobileAudiosCfg() {
        return false;
    }

    public boolean getFtAutoAcceptMobileOtherCfg() {
        return false;
    }

    public boolean getFtAutoAcceptWifiImagesCfg() {
        return false;
    }

    public boolean getFtAutoAcceptWifiVideosCfg() {
        return false;
    }

    public boolean getFtAutoAcceptWifiAudiosCfg() {
        return false;
    }

    public boolean getFtAutoAcceptWifiOtherCfg() {
        return false;
    }

    public boolean getFtAutoAcceptRoamingImagesCfg() {
        return false;
    }

    public boolean getFtAutoAcceptRoamingVideosCfg() {
        return false;
    }

    public boolean getFtAutoAcceptRoamingAudiosCfg() {
        return false;
    }

    public boolean getFtAutoAcceptRoamingOtherCfg() {
        return false;
    }

    public RoamingAccess getRoamingAccessType() {
        return RoamingAccess.ROAMING_ACCESS_ALWAYS_ASK;
    }

    public boolean getRoamingAutoAcceptCfg() {
        return false;
    }

    public boolean isXmsInterceptActive() {
        return false;
    }

    public boolean isMmsUserSettingsActive() {
        return false;
    }

    public boolean isMmsRequestDeliveryReportActive() {
        return false;
    }

    public boolean isMmsSendDeliveryReportActive() {
        return false;
    }

    public boolean isMmsRequestReadReportActive() {
        return false;
    }

    public boolean isMmsSendReadReportActive() {
        return false;
    }

    public String getMmscUrl() {
        return null;
    }

    public String getMmsProxyHost() {
        return null;
    }

    public int getMmsProxyPort() {
        return 0;
    }

    public int getMaxMmsSize() {
        return 300 * 1024;
    }

    public long getMmsAutoAcceptCfgTimeMillis() {
        return 0;
    }

    public long getMmsRoamingAutoAcceptCfgTimeMillis() {
        return 0;
    }

    public VideoQuality getVideoQualityCellular() {
        return VideoQuality.VIDEO_QUALITY_MEDIUM;
    }

    public VideoQuality getVideoQualityWideband() {
        return VideoQuality.VIDEO_QUALITY_HIGH;
    }

    public boolean isMasterSwitchEnabled() {
        return true;
    }

    public boolean isPrimaryDevice() {
        return true;
    }

    public boolean isSendImDisplayNotificationEnabled() {
        return true;
    }

    public boolean isUseLastActiveEnabled() {
        return false;
    }

    public boolean isFirstRun() {
        return false;
    }

    public OIROverride getOIROverride() {
        return OIROverride.OIR_OVERRIDE_DEFAULT;
    }

    public boolean getTIPEnabled() {
        return false;
    }

    public boolean isSMSDeliveryReportsEnabled() {
        return false;
    }

    public boolean isReportingEnabled() {
        return false;
    }

    public TIROverride getTIROverride() {
        return TIROverride.TIR_OVERRIDE_DEFAULT;
    }

    public String getTrialId() {
        return "";
    }

    public Map<String, String> getAdditionalConfigSettings(ConfigJobType type) {
        return new HashMap<>();
    }

    public boolean isCallSynchronizationActive() {
        return false;
    }

    public int getReportingEnvironment() {
        return 0;
    }

    public List<Pair<String, String>> getFtPluginRegexMap() {
        return new ArrayList<>();
    }

    public boolean isVoiceOverWiFiEnabled() {
        return false;
    }

    public boolean isCallWaitingEnabled() {
        return true;
    }

    public List<String> getVoiceOverWifiSSIDs() {
        return new ArrayList<>();
    }

    /** The text sent by SMS in place of a rich message (0: file transfer link, 1: location). */
    public String getFormattedString(int messageType, AppSettingsDefinitionsFormatData data) {
        return "";
    }

    public boolean isVideoShareMobileNetworkEnabled() {
        return false;
    }

    public boolean isSMSQueuedSyncEnabled() {
        return false;
    }
}
