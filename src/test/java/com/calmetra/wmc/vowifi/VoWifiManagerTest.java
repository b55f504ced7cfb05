package com.calmetra.wmc.vowifi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.vowifi.cb.IVoWifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoWifiManagerTest {

    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The job: on a known network with VoWiFi on, calls may go over Wi-Fi; elsewhere they may not. */
    @Test
    public void knownEnabledNetworksAllowVoWifi() {
        connectTo("HomeNet");
        Map<String, Boolean> known = new HashMap<>();
        known.put(DeviceUtils.getCurrentSSID(), true);
        connectTo("Office");
        known.put(DeviceUtils.getCurrentSSID(), false);
        Preferences.setVoWifiWhitelist(known);
        IVoWifiManager manager = VoWifiManager.getInstance();

        connectTo("HomeNet");
        assertTrue(manager.getKnownWifiState());
        assertTrue(manager.isDeviceConnectedToKnownEnabledWifi());

        connectTo("Office");
        assertFalse(manager.getKnownWifiState());
        assertFalse(manager.isDeviceConnectedToKnownEnabledWifi());

        connectTo("Cafe");
        assertFalse(manager.getKnownWifiState());
        assertFalse(manager.isDeviceConnectedToKnownEnabledWifi());
    }
}
