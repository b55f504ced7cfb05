/*
 * Reads device state from platform system services obtained through the application context, and
 * fans system broadcasts out to registered listeners. For connectivity, charger and screen-off
 * events, the first subscribe call creates and registers a single BroadcastReceiver held in a
 * static field. Later subscribe calls only add listeners, and unsubscribing removes a listener but
 * leaves the receiver registered. Listener lists are copy-on-write, so a receiver iterates a
 * snapshot and listeners may come or go during a callback. Headset calls go to one lazily created
 * HeadsetWiredController.
 */
package com.calmetra.wmc.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.calmetra.wmc.WmcApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State of the device: form factor, connectivity, SIM, battery, screen, headset.
 */
public final class DeviceUtils {

    /** Told when the network connection comes or goes. */
    public interface IConnectivityListener {
        /**
         * connected is the state after the change. reconnecting is true only when the connection
         * was up at the previous broadcast and is now lost.
         */
        void onConnectivityChanged(boolean connected, boolean reconnecting);
    }

    /** Told when a charger is plugged or unplugged, with BatteryManager's plugged value. */
    public interface IChargerStateListener {
        void onChargerStateChanged(int chargerStatus);
    }

    /** Told when the screen turns off. */
    public interface IScreenOffStateListener {
        void onScreenOff();
    }

    /**
     * Copy-on-write lets each onReceive iterate without taking the class lock that the
     * synchronized subscribe and unsubscribe methods hold.
     */
    private static final List<IConnectivityListener> sConnectivityListeners = new CopyOnWriteArrayList<IConnectivityListener>();
    private static final List<IChargerStateListener> sChargerListeners = new CopyOnWriteArrayList<IChargerStateListener>();
    private static final List<IScreenOffStateListener> sScreenOffListeners = new CopyOnWriteArrayList<IScreenOffStateListener>();

    /**
     * Each receiver is created on the first subscribe of its kind, and this class never
     * unregisters it.
     */
    private static BroadcastReceiver sConnectivityReceiver;
    private static BroadcastReceiver sChargerReceiver;
    private static BroadcastReceiver sScreenOffReceiver;

    /**
     * This is the connectivity state seen at the last broadcast, null until the first subscribe.
     * It lets a fresh drop be told apart from a repeated disconnected broadcast.
     */
    private static Boolean sLastConnected;

    /**
     * Created on first use by headset() and shared by all the headset methods below.
     */
    private static HeadsetWiredController sHeadsetController;

    private DeviceUtils() {
    }

    private static Context ctx() {
        return WmcApplication.getContext();
    }

    /* ---------------------------------------------------------------- form factor */

    /** Whether the screen is large (a tablet). */
    public static boolean isTablet() {
        Context context = ctx();
        // Without an application context, the device is reported as not large.
        if (context == null) {
            return false;
        }
        // The size bits of screenLayout are masked out, so both LARGE and XLARGE count.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether the device can place phone calls. */
    public static boolean isTelephonyAvailable() {
        Context context = ctx();
        // The device needs both the telephony feature and a phone type other than NONE.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Whether this device holds the account's SIM (a phone with a ready SIM), not a secondary one. */
    public static boolean isPrimaryDevice() {
        return isTelephonyAvailable() && isSimCardReady();
    }

    public static boolean isSimCardReady() {
        TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts, so absent, locked or unknown SIM states give false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /* ---------------------------------------------------------------- connectivity */

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // getActiveNetworkInfo returns null when there is no default network, which reads as
        // disconnected.
        return info != null && info.isConnected();
    }

    public static boolean isMobileDataEnable() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Only a connected network of mobile type counts, so an active Wi-Fi connection gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The SSID of the Wi-Fi network the device is on, as the platform gives it (quoted), or "". */
    public static String getCurrentSSID() {
        WifiManager wm = (WifiManager) ctx().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        String ssid = info != null ? info.getSSID() : null;
        // The platform's unknown-SSID placeholder is mapped to an empty string, the same as a
        // missing value.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        return ssid;
    }

    public static synchronized void subscribeConnectivityEvents(IConnectivityListener listener) {
        // A null listener or a duplicate is not added, but the call still registers the receiver
        // if needed.
        if (listener != null && !sConnectivityListeners.contains(listener)) {
            sConnectivityListeners.add(listener);
        }
        if (sConnectivityReceiver == null) {
            // The current state is seeded so that the first broadcast can already tell a drop.
            sLastConnected = isConnected();
            sConnectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean connected = isConnected();
                    // For example, up then a broadcast with no connection gives (false, true). A
                    // second broadcast while still down gives (false, false), and any broadcast
                    // while connected gives reconnecting false.
                    boolean reconnecting = !connected && Boolean.TRUE.equals(sLastConnected);
                    sLastConnected = connected;
                    for (IConnectivityListener l : sConnectivityListeners) {
                        l.onConnectivityChanged(connected, reconnecting);
                    }
                }
            };
            ctx().registerReceiver(sConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void unsubscribeConnectivityEvents(IConnectivityListener listener) {
        sConnectivityListeners.remove(listener);
    }

    /* ---------------------------------------------------------------- battery */

    /** BatteryManager's plugged value: 0 on battery, 1 AC, 2 USB, 4 wireless. */
    public static int getChargerStatus() {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing anything.
        Intent battery = ctx().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null ? battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
    }

    /** Whether the battery is at 15% or less and no charger is plugged. */
    public static boolean isBatteryLevelLowAndNotCharging() {
        Intent battery = ctx().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return false;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return false;
        }
        // The level is turned into a percentage of scale, so 30 of 200 gives 15 and counts as low.
        // Missing extras give false earlier on. The charger check reads the battery intent a
        // second time.
        return level * 100 / scale <= 15 && getChargerStatus() == 0;
    }

    public static synchronized void subscribeChargerEvents(IChargerStateListener listener) {
        if (listener != null && !sChargerListeners.contains(listener)) {
            sChargerListeners.add(listener);
        }
        if (sChargerReceiver == null) {
            sChargerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // On disconnect, 0 is sent without reading the battery intent. On connect, the
                    // current plugged value is read.
                    int status = Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()) ? 0 : getChargerStatus();
                    for (IChargerStateListener l : sChargerListeners) {
                        l.onChargerStateChanged(status);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            ctx().registerReceiver(sChargerReceiver, filter);
        }
    }

    public static synchronized void unsubscribeChargerEvents(IChargerStateListener listener) {
        sChargerListeners.remove(listener);
    }

    /* ---------------------------------------------------------------- screen */

    public static boolean isScreenLocked() {
        KeyguardManager km = (KeyguardManager) ctx().getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardLocked reports whether the keyguard is currently locked.
        return km != null && km.isKeyguardLocked();
    }

    public static synchronized void subscribeScreenOffEvents(IScreenOffStateListener listener) {
        if (listener != null && !sScreenOffListeners.contains(listener)) {
            sScreenOffListeners.add(listener);
        }
        if (sScreenOffReceiver == null) {
            sScreenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    for (IScreenOffStateListener l : sScreenOffListeners) {
                        l.onScreenOff();
                    }
                }
            };
            // Only the screen turning off is observed; turning on sends nothing.
            ctx().registerReceiver(sScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }

    public static synchronized void unsubscribeScreenOffEvents(IScreenOffStateListener listener) {
        sScreenOffListeners.remove(listener);
    }

    /* ---------------------------------------------------------------- headset */

    private static synchronized HeadsetWiredController headset() {
        // Synchronized so that concurrent first callers share one controller.
        if (sHeadsetController == null) {
            sHeadsetController = new HeadsetWiredController();
        }
        return sHeadsetController;
    }

    public static boolean isHeadsetConnected() {
        return headset().isHeadsetConnected();
    }

    public static void addWeakHeadsetConnectionListener(HeadsetWiredController.HeadsetEventListener listener) {
        headset().addWeakHeadsetConnectionListener(listener);
    }

    public static void removeWeakHeadsetConnectionListener(HeadsetWiredController.HeadsetEventListener listener) {
        headset().removeWeakHeadsetConnectionListener(listener);
    }

    public static void registerMediaButtonEventReceiver(Activity activity) {
        headset().registerMediaButtonEventReceiver(activity);
    }

    public static void unregisterMediaButtonEventReceiver(Activity activity) {
        headset().unregisterMediaButtonEventReceiver();
    }
}
