// Engine stand-in: the natives of PlatformService, through which the platform tells the engine
// about the device.
package com.dortatra.wcl.stub;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine stand-in: the natives of PlatformService, through which the platform tells the engine
 * about the device. The in-process engine keeps the last value of each in its "platform" map; a
 * stopped engine keeps none.
 */
@Implements(PlatformService.class)
public class ShadowPlatformService {

    static Map<String, Object> platform() {
        return ShadowServiceManagerAPI.stopped() ? new HashMap<String, Object>() : Engine.get().map("platform");
    }

    private static void log(String event) {
        ReportManagerAPI.debug("Engine", "platform | " + event);
    }

    @Implementation
    protected static void onIPNetworkStateChangedCallback(int ipNetworkType, boolean isRoaming) {
        platform().put("ipNetworkType", ipNetworkType);
        platform().put("roaming", isRoaming);
        log("ip network " + ipNetworkType + " roaming=" + isRoaming);
    }

    @Implementation
    protected static void onSIMCardStateChangedCallback(int simCardState, String mcc, String mnc) {
        platform().put("simCardState", simCardState);
        platform().put("mcc", String.valueOf(mcc));
        platform().put("mnc", String.valueOf(mnc));
        log("sim " + simCardState + " " + mcc + "/" + mnc);
    }

    @Implementation
    protected static void onCellularNetworkStateChangedCallback(int cellularNetworkState) {
        platform().put("cellularNetworkState", cellularNetworkState);
    }

    @Implementation
    protected static void onServiceStateChangedCallback(int serviceState) {
        platform().put("serviceState", serviceState);
    }

    @Implementation
    protected static void onApplicationStateChanged(int applicationState) {
        platform().put("applicationState", applicationState);
        log("application state " + applicationState);
    }

    @Implementation
    protected static void onOSShutdown(int shutdownMode) {
        platform().put("shutdown", shutdownMode);
    }

    @Implementation
    protected static void onAlarmTriggered() {
        platform().put("alarms", ((Integer) platform().getOrDefault("alarms", 0)) + 1);
    }

    @Implementation
    protected static void onApplicationInstallStateChanged(String packageId, int installFlags) {
        platform().put("install/" + packageId, installFlags);
    }

    @Implementation
    protected static void onPowerConnectedChanged(boolean powerConnected) {
        platform().put("powerConnected", powerConnected);
    }

    @Implementation
    protected static void onMaxSpeakerLevelChanged(int oldMaxSpeakerLevel, int newMaxSpeakerLevel) {
        platform().put("maxSpeakerLevel", newMaxSpeakerLevel);
    }

    @Implementation
    protected static void onDataSMSReceivedCallback(String data, short port) {
        Engine.get().<String>list("platform.dataSms").add(port + ":" + data);
        log("data sms on port " + port);
    }
}
