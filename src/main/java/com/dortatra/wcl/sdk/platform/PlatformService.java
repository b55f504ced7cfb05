/*
 * Answers device, telephony, network, location, power, alarm and audio queries, mostly through
 * static methods that reach one lazily built instance. getInstance() builds that instance once.
 * Its constructor creates the telephony, Wi-Fi, power, alarm, subscriber, shutdown and network
 * helpers and a single looper thread. It also starts a service-state listener that pushes the
 * mapped cellular network type to the network receiver. registerReceivers() attaches the network,
 * subscriber, alarm, shutdown and call receivers and the service-state listener to the context,
 * and unregisterReceivers() detaches the same set, so the two are called in pairs. Location
 * requests, their time-outs and alarm changes are posted to the looper thread, and static native
 * methods carry state changes back to native code.
 */
package com.dortatra.wcl.sdk.platform;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.WindowManager;

import com.dortatra.wcl.AppEventsHandler;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.sdk.platform.DeviceInfo.AudioQuirks;
import com.dortatra.wcl.sdk.platform.sms.DataSMSReceiver;
import com.dortatra.wcl.sdk.platform.subscriber.SubscriberHandler;
import com.dortatra.wcl.util.COMLibPreferences;
import com.dortatra.wcl.util.KitKatHelper;
import com.dortatra.wcl.util.LooperThread;
import com.dortatra.wcl.util.MarshmallowHelper;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implementing IEventTrigger lets a permission-granted event reach onEventTriggered, which is the
 * only instance method besides appStateChanged and getTelephonyHelper; everything else is static
 * and goes through getInstance().
 */
public class PlatformService implements AppEventsHandler.IEventTrigger {

    /**
     * Tag given to the partial wake lock created in the constructor; it names the lock in system
     * wake-lock reports.
     */
    private static final String CPU_LOCK_TAG = "com.dortatra.wcl.CPU_LOCK_TAG";

    /**
     * IP bearer codes shared with native code; UNKNOWN is -1, so it sits outside the 0..2 range of
     * real answers.
     */
    public static final int IP_NETWORK_TYPE_NONE = 0;
    public static final int IP_NETWORK_TYPE_CELLULAR = 1;
    public static final int IP_NETWORK_TYPE_WIDEBAND = 2;
    public static final int IP_NETWORK_TYPE_UNKNOWN = -1;

    /**
     * Implemented in native code; the Java side only declares it, so the argument codes must match
     * the constants above.
     */
    static native void onIPNetworkStateChangedCallback(int ipNetworkType, boolean isRoaming);

    public static native void onSIMCardStateChangedCallback(int simCardState, String mcc, String mnc);

    /**
     * SIM card state codes shared with native code; UNKNOWN is -1, apart from the 0..2 range.
     */
    public static final int SIM_CARD_STATE_ABSENT = 0;
    public static final int SIM_CARD_STATE_READY = 1;
    public static final int SIM_CARD_STATE_NOT_READY = 2;
    public static final int SIM_CARD_STATE_UNKNOWN = -1;

    /**
     * Device type codes; getDeviceType only ever returns SMARTPHONE or TABLET, so PC and OTHER are
     * never produced by this class.
     */
    public static final int DEVICETYPE_PC = 0;
    public static final int DEVICETYPE_SMARTPHONE = 1;
    public static final int DEVICETYPE_TABLET = 2;
    public static final int DEVICETYPE_OTHER = 3;

    /**
     * Cellular network codes produced by valueOfCellularNetworkType. NONE is never returned there:
     * a missing or unmapped type gives UNKNOWN (-1).
     */
    public static final int CELLULAR_NETWORK_TYPE_NONE = 0;
    public static final int CELLULAR_NETWORK_TYPE_EDGE = 1;
    public static final int CELLULAR_NETWORK_TYPE_GPRS = 2;
    public static final int CELLULAR_NETWORK_TYPE_UMTS = 3;
    public static final int CELLULAR_NETWORK_TYPE_HSPA = 4;
    public static final int CELLULAR_NETWORK_TYPE_LTE = 5;
    public static final int CELLULAR_NETWORK_TYPE_UNKNOWN = -1;

    static native void onCellularNetworkStateChangedCallback(int cellularNetworkState);

    /**
     * Broadcast action and extra key used by showErrorKey; a receiver must filter on this exact
     * action string to get the key.
     */
    public static final String SHOW_ERROR_KEY_ACTION = "com.dortatra.wcl.SHOW_ERROR_KEY";
    public static final String SHOW_ERROR_KEY = "key";

    static native void onServiceStateChangedCallback(int serviceState);

    /**
     * Service state codes shared with native code through onServiceStateChangedCallback.
     */
    public static final int SERVICE_STATE_IN_SERVICE = 0;
    public static final int SERVICE_STATE_OUT_OF_SERVICE = 1;
    public static final int SERVICE_STATE_EMERGENCY_ONLY = 2;
    public static final int SERVICE_STATE_POWER_OFF = 3;

    /**
     * Feature ids accepted by isSystemFeatureSupported; any other value makes it return false.
     */
    public static final int SYSTEM_FEATURE_TELEPHONY = 0;
    public static final int SYSTEM_FEATURE_WRITE_EXTERNAL_STORAGE = 1;
    public static final int SYSTEM_FEATURE_RECEIVE_SMS = 2;

    /**
     * Application state codes; mApplicationState starts at BACKGROUND until appStateChanged is
     * first called.
     */
    public static final int APPSTATE_IDLE = 0;
    public static final int APPSTATE_BACKGROUND = 1;
    public static final int APPSTATE_FOREGROUND = 2;

    static native void onApplicationStateChanged(int applicationState);

    /**
     * Orientation codes returned by getDeviceOrientation, which maps every non-zero display
     * rotation to LANDSCAPE.
     */
    public static final int DEVICE_ORIENTATION_PORTRAIT = 0;
    public static final int DEVICE_ORIENTATION_LANDSCAPE = 1;

    /**
     * Shutdown mode codes passed to the native onOSShutdown callback.
     */
    public static final int OS_SHUTDOWN_MODE_REGULAR = 0;
    public static final int OS_SHUTDOWN_MODE_QUICK = 1;

    static native void onOSShutdown(int shutdownMode);

    static native void onAlarmTriggered();

    static native void onApplicationInstallStateChanged(String packageId, int installFlags);

    static native void onPowerConnectedChanged(boolean powerConnected);

    static native void onMaxSpeakerLevelChanged(int oldMaxSpeakerLevel, int newMaxSpeakerLevel);

    public static native void onDataSMSReceivedCallback(String data, short port);

    /**
     * Location sources accepted by getLastBestLocation; BOTH makes it query network and GPS and
     * keep the more accurate fix.
     */
    public enum LocationProvider {
        LOCATION_PROVIDER_NETWORK,
        LOCATION_PROVIDER_GPS,
        LOCATION_PROVIDER_BOTH;

        /**
         * Maps 0, 1 and 2 to the constants in declaration order; any other integer gives null.
         */
        private static LocationProvider fromInt(int x) {
            switch(x) {
                case 0:
                    return LOCATION_PROVIDER_NETWORK;
                case 1:
                    return LOCATION_PROVIDER_GPS;
                case 2:
                    return LOCATION_PROVIDER_BOTH;
            }
            return null;
        }
    }

    private static final String TAG = "PlatformService";
    /**
     * Volatile so that the unsynchronized first null check in getInstance() sees a fully published
     * object.
     */
    private static volatile PlatformService instance;
    /**
     * Set by the constructor to itself and cleared in getInstance()'s finally block, always under
     * the class lock. A nested getInstance() call made during construction gets this object
     * instead of recursing.
     */
    private static PlatformService instanceUnderConstruction;
    /**
     * Cached absolute path of the app files directory, filled once by getApplicationFilesDir.
     */
    private static String mApplicationFilesDir = null;
    /**
     * Written only by appStateChanged and read by getApplicationState; shared by every caller
     * because it is static.
     */
    private static int mApplicationState = APPSTATE_BACKGROUND;
    /**
     * Only getNetworkMCC and getNetworkMNC assign these. They are refilled only while empty, so
     * once a non-empty value is cached it stays for the life of the process.
     */
    private static String mCachedNetworkMCC = "";
    private static String mCachedNetworkMNC = "";

    /**
     * Wall-clock time in milliseconds of the last getLastBestLocation call that kept pre-get
     * enabled; it throttles new background searches.
     */
    private static long mLastGetBestLocationTime = 0;
    /**
     * True while a background single-update search runs for that provider. These flags are read
     * and written only under the PlatformService.class lock, so at most one search per provider is
     * started at a time.
     */
    private static Boolean mCurrentSearchNetworkLocation = false;
    private static Boolean mCurrentSearchGPSLocation = false;
    private static final int MASK_LOCATION_NETWORK = 1;
    private static final int MASK_LOCATION_GPS = 2;
    /**
     * Milliseconds used in the vibration pattern: first the pause before vibrating, then the
     * vibration itself.
     */
    private static final int PAUSE_LENGTH = 1000;
    private static final int VIBRATE_LENGTH = 1000;
    private WifiManager wifiManager;
    private TelephonyHelper telephonyHelper;
    private ServiceStatusListener serviceStatusListener;
    /**
     * Single worker thread for location requests, their time-outs and alarm set and cancel.
     * Posting both a request and its time-out here keeps them in the same order on one thread.
     */
    private LooperThread platformServiceLooper;
    private PowerManager powerManager;

    private PowerBroadcastReceiver mPowerReceiver;
    /**
     * Partial wake lock that keeps the CPU running with the screen off, taken by acquireCpuLock
     * and let go by releaseCpuLock.
     */
    private PowerManager.WakeLock cpuWakeLock;

    private AlarmManager alarmManager;
    /**
     * Broadcast PendingIntent for the first action of the alarm receiver's filter. Because
     * scheduleAlarm always passes this same PendingIntent, AlarmManager replaces the earlier alarm
     * instead of adding a second one.
     */
    private PendingIntent alarmPendingIntent;
    private AlarmBroadcastReceiver alarmReceiver;

    private SubscriberHandler subscriberHandler;
    private ShutdownBroadcastReceiver shutdownReceiver;
    private CellularCallManager mCellularCallManager;
    private NetworkBroadcastReceiver networkReceiver;
    private PackageManager mPackageManager;

    /**
     * Double-checked lazy creation. If the constructor throws, the error is logged, null is
     * returned, and the next call tries to build the instance again. A call made on the
     * constructing thread during construction returns the partly built object held in
     * instanceUnderConstruction.
     */
    public static PlatformService getInstance() {
        if (instance == null) {
            synchronized (PlatformService.class) {
                if (instance == null) {
                    if (instanceUnderConstruction != null) {
                        return instanceUnderConstruction;
                    }
                    try {
                        instance = new PlatformService();
                    } catch (Throwable thrown) {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "new PlatformService() failed",
                                thrown);
                    } finally {
                        // Clearing in finally means a failed construction does not leave a stale
                        // half-built object that later calls would return.
                        instanceUnderConstruction = null;
                    }
                }
            }
        }
        return instance;
    }

    private PlatformService() {
        // Recording the object before the fields below are built means a getInstance() call
        // reached from one of these constructors on this thread returns this object instead of
        // starting a second construction.
        instanceUnderConstruction = this;

        // Every helper below takes the global context from COMLib, so COMLib must already hold a
        // context before the first getInstance() call.
        telephonyHelper = new TelephonyHelper(COMLib.getContext());
        wifiManager = (WifiManager) COMLib.getContext().getSystemService(Context.WIFI_SERVICE);
        mCellularCallManager = new CellularCallManager();
        serviceStatusListener = new ServiceStatusListener(this);
        platformServiceLooper = new LooperThread("PlatformServiceLooper", 1);
        powerManager = (PowerManager) COMLib.getContext().getSystemService(Context.POWER_SERVICE);
        // Created here but not held; acquisition happens only through acquireCpuLock.
        cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CPU_LOCK_TAG);

        alarmManager = (AlarmManager) COMLib.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmReceiver = new AlarmBroadcastReceiver(this, COMLib.getContext());
        // Request code 0 and no flags; the intent carries only the alarm receiver's first action,
        // so that receiver must be registered dynamically (see registerReceivers) for the
        // broadcast to arrive.
        alarmPendingIntent = PendingIntent.getBroadcast(COMLib.getContext(), 0,
                new Intent(alarmReceiver.getIntents().getAction(0)), 0);

        subscriberHandler = new SubscriberHandler();
        shutdownReceiver = new ShutdownBroadcastReceiver(this, COMLib.getContext());
        mPowerReceiver = new PowerBroadcastReceiver(this, COMLib.getContext());
        networkReceiver = new NetworkBroadcastReceiver();

        // Each service-state change re-reads the network type, maps it through
        // valueOfCellularNetworkType and hands it to the network receiver. This listener is
        // anonymous and separate from serviceStatusListener, so unregisterReceivers() does not
        // stop it.
        telephonyHelper.listen(new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                networkReceiver.cellularNetworkTypeChanged(PlatformService
                        .valueOfCellularNetworkType(telephonyHelper.getNetworkType()));
            }
        }, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    @Override
    public void onEventTriggered(String eventKey, String eventParams) {
        // Only the permission-allowed event for READ_PHONE_STATE triggers a reset of the
        // subscriber handler; any other key or permission is ignored.
        if (eventKey.equals("/wcl/app/android/permission/allowed")) {
            if (eventParams.equals(android.Manifest.permission.READ_PHONE_STATE)) {
                PlatformService.getInstance().subscriberHandler.reset();
            }
        }
    }

    /**
     * Name of the last user database stored in the shared preference helper; returns an empty
     * string if nothing was stored yet.
     */
    public static String getLastUserDatabase() {
        return COMLibPreferences.getString(COMLib.getContext(),
                COMLibPreferences.PREFERENCES_LAST_USER_DATABASE, "");
    }

    public static void setLastUserDatabase(String userDB) {
        COMLibPreferences.putString(COMLib.getContext(),
                COMLibPreferences.PREFERENCES_LAST_USER_DATABASE, userDB);
    }

    /**
     * Notification tag, token and version are stored under plain string keys in the same
     * preference helper, and each getter returns an empty string when the key is missing.
     */
    public static String getNotificationTag() {
        return COMLibPreferences.getString(COMLib.getContext(), "notification_tag",
                "");
    }

    public static void setNotificationTag(String tag) {
        COMLibPreferences.putString(COMLib.getContext(),  "notification_tag", tag);

    }

    public static String getNotificationToken() {
        return COMLibPreferences.getString(COMLib.getContext(), "notification_token",
                "");
    }

    public static void setNotificationToken(String token) {
        COMLibPreferences.putString(COMLib.getContext(),  "notification_token", token);
    }

    public static String getNotificationVersion() {
        return COMLibPreferences.getString(COMLib.getContext(), "notification_version",
                "");
    }

    public static void setNotificationVersion(String version) {
        COMLibPreferences.putString(COMLib.getContext(),  "notification_version", version);
    }

    /**
     * Double-checked caching: the context is asked for its files directory once, and later calls
     * return the stored absolute path.
     */
    public static String getApplicationFilesDir() {
        if (mApplicationFilesDir == null) {
            synchronized (PlatformService.class) {
                if (mApplicationFilesDir == null) {
                    mApplicationFilesDir = COMLib.getContext().getFilesDir().getAbsolutePath();
                }
            }
        }
        return mApplicationFilesDir;
    }

    /**
     * Returns the last value passed to appStateChanged, or BACKGROUND if it was never called.
     */
    public static int getApplicationState() {
        return mApplicationState;
    }

    public static String getApplicationPackageName() {
        return COMLib.getContext().getPackageName();
    }

    /**
     * On API 17 and later, when the telephony helper returns a cell list, the first registered
     * LTE, GSM or (from API 18) WCDMA cell fills the result and the method returns. That happens
     * even if no registered cell matched, leaving the result empty. The legacy CellLocation path
     * runs only on older APIs or when the list is null.
     */
    @SuppressLint("NewApi")
    public static CellIdInfo getCellIdInfo() {
        CellIdInfo cellInfo = new CellIdInfo();
        TelephonyHelper telephonyHelper = PlatformService.getInstance().telephonyHelper;
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - SDK version :" + Build.VERSION.SDK_INT );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            List<CellInfo> cellInfoList = telephonyHelper.getAllCellInfo();
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - cellInfoList :" + ( ( cellInfoList != null) ? true : false ) );
            if (cellInfoList != null) {
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - cellInfoList size :" + cellInfoList.size() );
                for (CellInfo cellInfoElement : cellInfoList) {
                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - cellInfo element :" + cellInfoElement.isRegistered() );
                    // Only the serving (registered) cell is used; neighbouring cells in the list
                    // are skipped.
                    if (cellInfoElement.isRegistered()) {
                        if (cellInfoElement instanceof CellInfoLte) {
                            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - LTE");
                            CellIdentityLte cellInfoTemp = ((CellInfoLte) cellInfoElement).getCellIdentity();
                            cellInfo.setCellId(cellInfoTemp.getCi());
                            cellInfo.setCellTech(CellIdInfo.CellTech.CELLTECH_LTE);
                            cellInfo.setMcc(cellInfoTemp.getMcc());
                            cellInfo.setMnc(cellInfoTemp.getMnc());
                            cellInfo.setTac(cellInfoTemp.getTac());
                            break;
                        } else if (cellInfoElement instanceof CellInfoGsm) {
                            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - GSM");
                            CellIdentityGsm cellInfoTemp = ((CellInfoGsm) cellInfoElement).getCellIdentity();
                            cellInfo.setCellId(cellInfoTemp.getCid());
                            cellInfo.setCellTech(CellIdInfo.CellTech.CELLTECH_GSM);
                            cellInfo.setLac(cellInfoTemp.getLac());
                            cellInfo.setMcc(cellInfoTemp.getMcc());
                            cellInfo.setMnc(cellInfoTemp.getMnc());
                            break;
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            if (cellInfoElement instanceof CellInfoWcdma) {
                                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - WCDMA");
                                CellIdentityWcdma cellInfoTemp = ((CellInfoWcdma) cellInfoElement).getCellIdentity();
                                cellInfo.setCellId(cellInfoTemp.getCid());
                                cellInfo.setCellTech(CellIdInfo.CellTech.CELLTECH_WCDMA);
                                cellInfo.setLac(cellInfoTemp.getLac());
                                cellInfo.setMcc(cellInfoTemp.getMcc());
                                cellInfo.setMnc(cellInfoTemp.getMnc());
                                break;
                            }
                        }
                    }
                }
                // Returning here means a non-null list never falls through to the legacy path
                // below, even if no element matched.
                return cellInfo;
            }
        }

        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - phoneType: " + telephonyHelper.getPhoneType() );
        // Only GSM phones get data from the legacy path; any other phone type leaves the result
        // empty.
        switch( telephonyHelper.getPhoneType() )
        {
            case TelephonyManager.PHONE_TYPE_GSM:
                // The network type picks the field: on LTE the area code from GsmCellLocation is
                // stored as the tracking area code, otherwise as the location area code.
                int cellularNetworkType = getCellularNetworkType();
                CellLocation cellLoc = telephonyHelper.getCellLocation();
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - cellLoc: " + ( (cellLoc == null) ? false : true ) );
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Get cellIdInfo - cellularNetworkType: " + cellularNetworkType );
                switch (cellularNetworkType) {
                    case PlatformService.CELLULAR_NETWORK_TYPE_LTE:
                        if (cellLoc != null) {
                            // The cast relies on a GSM phone type returning a GsmCellLocation; the
                            // null check covers the case where no location is available.
                            cellInfo.setCellId(((GsmCellLocation)
                                    cellLoc).getCid());
                            cellInfo.setTac(((GsmCellLocation)
                                    cellLoc).getLac());
                        }
                        cellInfo.setCellTech(CellIdInfo.CellTech.CELLTECH_LTE);
                        break;
                    default:
                            if(cellLoc != null) {
                            cellInfo.setCellId(((GsmCellLocation)
                                    cellLoc).getCid());
                            cellInfo.setLac(((GsmCellLocation)
                                    cellLoc).getLac());
                        }
                        cellInfo.setCellTech(CellIdInfo.CellTech.CELLTECH_GSM);
                        break;
                }
                // Get MCC
                try {
                    cellInfo.setMcc(Integer.parseInt(PlatformService.getMCC()));
                } catch (Exception e) {
                }
                // Get MNC
                try {
                    cellInfo.setMnc(Integer.parseInt(PlatformService.getMNC()));
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        return cellInfo;
    }

    /**
     * Translates TelephonyManager call states into 0 (idle), 1 (ringing), 2 (off hook) and -1 for
     * any other value.
     */
    public static int getCellularCallState() {
        int cellularCallState = PlatformService.getInstance().telephonyHelper.getCallState();
        switch (cellularCallState)
        {
            case TelephonyManager.CALL_STATE_IDLE:
                cellularCallState = 0;
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                cellularCallState = 1;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                cellularCallState = 2;
                break;
            default:
                cellularCallState = -1;
        }
        return cellularCallState;
    }

    public static int getCellularNetworkType() {
        return valueOfCellularNetworkType( PlatformService.getInstance().telephonyHelper.getNetworkType() );
    }

    /**
     * Builds a device id once and keeps it in the "wmc_shared_preferences" file; later calls
     * return the stored value without reading the IMEI again. A 15-character IMEI ABCDEFGHIJKLMNO
     * becomes urn:gsma:imei:ABCDEFGH-IJKLMN-O. Any other IMEI, including an empty one, gives
     * urn:uuid: plus a name-based UUID derived from the ANDROID_ID setting.
     */
    public static String getDeviceId() {

        SharedPreferences sharedPref = COMLib.getContext().getSharedPreferences(
                "wmc_shared_preferences", Context.MODE_PRIVATE);
        String deviceId = sharedPref.getString("wmc.communicator.deviceid", "");

        if (deviceId.isEmpty()) {
            String id = PlatformService.getIMEI();
            if (id.isEmpty() || id.length() != 15) {
                id = "";
                try {

                    // UUID.nameUUIDFromBytes gives a version 3 UUID from the MD5 hash of the
                    // bytes, so the same ANDROID_ID always yields the same UUID.
                    id = UUID.nameUUIDFromBytes(
                            Settings.Secure
                                    .getString(COMLib.getContext()
                                                    .getContentResolver(),
                                            Settings.Secure.ANDROID_ID)
                                    .getBytes("utf8")).toString();

                } catch (UnsupportedEncodingException e) {
                    // On an encoding error the empty id is returned and nothing is stored, so the
                    // next call tries again.
                    return id;
                }
                deviceId = "urn:uuid:" + id;
            } else {
                deviceId = "urn:gsma:imei:" + id.substring(0, 8) + "-"
                        + id.substring(8, 14) + "-" + id.substring(14, 15);
            }
            // commit() writes synchronously, so the id is on disk before the method returns.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("wmc.communicator.deviceid", deviceId);
            editor.commit();
        }
        return deviceId;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceFirmware() {
        return android.os.Build.DISPLAY;
    }

    /**
     * The telephony feature test is the only input: devices that report it count as smartphones,
     * all others as tablets.
     */
    public static int getDeviceType() {
        return PlatformService.isSystemFeatureSupported(SYSTEM_FEATURE_TELEPHONY) ? DEVICETYPE_SMARTPHONE
                : DEVICETYPE_TABLET;
    }

    public static int getDeviceOrientation() {

        WindowManager windowManager = (WindowManager) COMLib.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // getOrientation() returns the display rotation, so 0 is portrait, and 90, 180 and 270 all
        // map to landscape, including the upside-down 180 case.
        int orientation = windowManager.getDefaultDisplay().getOrientation();
        if (orientation == 0) {
            orientation = DEVICE_ORIENTATION_PORTRAIT; // portrait
        } else {
            orientation = DEVICE_ORIENTATION_LANDSCAPE; // landscape
        }
        return orientation;
    }

    public static String getHardwareVendor() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getHardwareModel() {
        return android.os.Build.DEVICE;
    }

    /**
     * Width and height in pixels from the current resources, so the two swap when the screen
     * rotates.
     */
    public static Pair<Integer, Integer> getDisplayPixelMetrics() {
        DisplayMetrics dm = COMLib.getContext().getResources().getDisplayMetrics();
        return new Pair<Integer, Integer>(dm.widthPixels, dm.heightPixels);
    }

    /**
     * A null device id from the telephony helper, for example with no telephony hardware, becomes
     * an empty string so callers never get null.
     */
    public static String getIMEI() {
        String imei = PlatformService.getInstance().telephonyHelper.getDeviceId();
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    /**
     * MCC, MNC and the IMSI getters below only delegate to the subscriber handler and return what
     * it holds.
     */
    public static String getMCC() {
        return PlatformService.getInstance().subscriberHandler.getAppMCC();
    }

    public static String getMNC() {
        return PlatformService.getInstance().subscriberHandler.getAppMNC();
    }

    public static String getIMSI() {
        return PlatformService.getInstance().subscriberHandler.getAppIMSI();
    }

    public static String getDeviceIMSI() {
        return PlatformService.getInstance().subscriberHandler.getDeviceIMSI();
    }

    public static String getLastIMSI() {
        return PlatformService.getInstance().subscriberHandler.getLastIMSI();
    }

    /**
     * The network operator string is the MCC followed by the MNC. If the telephony helper has
     * none, the last operator stored in preferences is used. For operator "12345", getNetworkMCC
     * gives "123" and getNetworkMNC gives "45", the rest after the first three characters.
     */
    public static String getNetworkMCC() {
        if (TextUtils.isEmpty(mCachedNetworkMCC)) {
            String networkOperator = PlatformService.getInstance().telephonyHelper.getNetworkOperator();
            if (TextUtils.isEmpty(networkOperator)) {
                networkOperator = COMLibPreferences.getString(COMLib.getContext(),
                        COMLibPreferences.PREFERENCES_LAST_NETWORKOPERATOR, "");
            }
            mCachedNetworkMCC = !TextUtils.isEmpty(networkOperator) ? networkOperator.substring(0, 3)
                    : "";
        }
        return mCachedNetworkMCC;
    }

    public static String getNetworkMNC() {
        if (TextUtils.isEmpty(mCachedNetworkMNC)) {
            String networkOperator = PlatformService.getInstance().telephonyHelper.getNetworkOperator();
            if (TextUtils.isEmpty(networkOperator)) {
                networkOperator = COMLibPreferences.getString(COMLib.getContext(),
                        COMLibPreferences.PREFERENCES_LAST_NETWORKOPERATOR, "");
            }
            mCachedNetworkMNC = !TextUtils.isEmpty(networkOperator) ? networkOperator.substring(3)
                    : "";
        }
        return mCachedNetworkMNC;
    }

    /**
     * SIM state as kept by the subscriber handler.
     */
    public static int getSimCardState() {
        return PlatformService.getInstance().subscriberHandler.getDeviceSIMCardState();
    }

    public static String getRequestedIMSI() {
        return PlatformService.getInstance().subscriberHandler.getRequestedIMSI();
    }

    /**
     * The reset methods below hand their work to the subscriber handler and return its string
     * result unchanged.
     */
    public static String resetLastSubscriber() {
        return PlatformService.getInstance().subscriberHandler.resetLastSubscriber();
    }

    public static String resetRequestedSubscriber(String presence_imsi) {
        return PlatformService.getInstance().subscriberHandler.resetRequestedIMSI(presence_imsi);
    }

    public static String resetSubscriber() {
        return PlatformService.getInstance().subscriberHandler.resetAppSubscriber();
    }

    public static void resetSubscriberCache() {
        PlatformService.getInstance().subscriberHandler.reset();
    }

    /**
     * Walks the interfaces in enumeration order and returns the first IPv4 address that is not
     * loopback on an interface that is up. IPv6 addresses are skipped. Any exception, or no match,
     * gives an empty string.
     */
    public static String getIPAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (!intf.isUp()) {
                    continue;
                }
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {

                        if (inetAddress instanceof Inet4Address) {

                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return "";
    }

    /**
     * Returns the type last recorded by the network receiver, not a fresh query of the system.
     */
    public static int getIPNetworkType() {
        return PlatformService.getInstance().networkReceiver.getLastIPNetworkType();
    }

    /**
     * BSSID of the current Wi-Fi connection, or an empty string when there is no connection info
     * or no BSSID.
     */
    public static String getWiFiBSSID() {
        String bssid = "";
        WifiInfo info = PlatformService.getInstance().wifiManager.getConnectionInfo();
        if (info != null && info.getBSSID() != null) {
            bssid = info.getBSSID();
        }
        return bssid;
    }

    /**
     * Android reports UTF-8 SSIDs wrapped in double quotes; the quotes are stripped, so "\"home\""
     * becomes "home", and an unquoted SSID is returned as is.
     */
    public static String getWiFiSSID() {
        String ssid = "";
        WifiInfo info = PlatformService.getInstance().wifiManager.getConnectionInfo();
        if (info != null && info.getSSID() != null) {
            ssid = info.getSSID();
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }

    public static String getWiFiMacAddress() {
        String macAddress = "";
        WifiInfo info = PlatformService.getInstance().wifiManager.getConnectionInfo();
        if (info != null && info.getMacAddress() != null) {
            macAddress = info.getMacAddress();
        }
        return macAddress;
    }

    /**
     * Like getIPNetworkType, this reads the state last recorded by the network receiver.
     */
    public static boolean isIPNetworkConnected() {
        return PlatformService.getInstance().networkReceiver.getLastIPNetworkConnected();
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static int getOSAPILevel() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getOSLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Returns at once with the best cached fix from the requested providers. When doPreGet is set
     * and not throttled, it also starts a background single update for each stale provider, to run
     * for up to timeOutInSeconds. preGetTimeThreshold is in milliseconds and is used both as the
     * throttle window and as the age limit for a cached fix.
     */
    public static LocationInfo getLastBestLocation(LocationProvider provider,
                                                   long preGetTimeThreshold, int timeOutInSeconds, boolean doPreGet) {
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Going to get last best location" + " from : "
                + provider.name());

        LocationInfo bestLocation = new LocationInfo();

        final LocationHelper locationHelper = new LocationHelper(COMLib.getContext());

        // With neither GPS nor network enabled, an empty LocationInfo is returned and no search
        // starts.
        if (!(locationHelper.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationHelper
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return bestLocation;
        }

        Location LastNetworkLocation = null;
        Location LastGPSLocation = null;

        // check threshold time to allow pre get
        synchronized (PlatformService.class) {
            // Throttle: with a threshold of 60000 ms and a previous pre-get 20000 ms ago, doPreGet
            // becomes false, so only cached fixes are used this time.
            if ((System.currentTimeMillis() - mLastGetBestLocationTime) < preGetTimeThreshold) {
                doPreGet = false;
            }
        }

        // pre get the Network information
        if (locationHelper.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && ((provider == LocationProvider.LOCATION_PROVIDER_NETWORK) || (provider == LocationProvider.LOCATION_PROVIDER_BOTH))) {
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Going to get last best location"
                    + " from Network");
            LastNetworkLocation = locationHelper
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (LastNetworkLocation != null) {
                Date lastLocationDate = new Date(LastNetworkLocation.getTime());
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "LastNetworkLocation :"
                        + lastLocationDate.toString());
            }

            // No background search starts here when doPreGet is false; only the cached fix read
            // above is used.
            if (doPreGet) {
                boolean launchNewPreGet = false;

                // pre get the last best location from Network Provider when :
                // the last position from Network is NULL or too old and
                // no search from Network is already running
                if ((LastNetworkLocation == null)
                        || ((System.currentTimeMillis() - LastNetworkLocation.getTime()) > preGetTimeThreshold)) {
                    // Testing and setting the flag together under the class lock lets only one
                    // caller start the network search, even when several threads get here at once.
                    synchronized (PlatformService.class) {
                        if (!mCurrentSearchNetworkLocation) {
                            mCurrentSearchNetworkLocation = true;
                            launchNewPreGet = true;
                        }
                    }
                }

                // The fix it receives is not stored by this code; the listener only clears the
                // search flag so a later call may start a new search.
                final LocationListener networkLocationListener = new LocationListener() {

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        synchronized (PlatformService.class) {
                            mCurrentSearchNetworkLocation = false;
                        }
                    }
                };

                if (launchNewPreGet) {

                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Network Start");

                    // the location request and its time out run on the same thread
                    getInstance().platformServiceLooper.post(new Runnable() {
                        @Override
                        public void run() {
                            locationHelper.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                                    networkLocationListener, null);
                            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Network Started");
                        }
                    });
                    // The time-out is posted to the same looper after timeOutInSeconds * 1000 ms,
                    // for example 30 s gives 30000 ms. It removes the listener and clears the
                    // flag, whether or not a fix arrived.
                    getInstance().platformServiceLooper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            locationHelper.removeUpdates(networkLocationListener);
                            synchronized (PlatformService.class) {
                                mCurrentSearchNetworkLocation = false;
                            }
                            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Network Time Out");
                        }
                    }, (timeOutInSeconds * 1000)); // locationRequestTimeOutTimer event
                }
            }
        }

        // pre get the Gps information (by running GPS)
        if (locationHelper.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && ((provider == LocationProvider.LOCATION_PROVIDER_GPS) || (provider == LocationProvider.LOCATION_PROVIDER_BOTH))) {

            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Going to get last best location"
                    + " from GPS");
            LastGPSLocation = locationHelper.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (LastGPSLocation != null) {

                Date lastLocationDate = new Date(LastGPSLocation.getTime());
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "LastGPSLocation :"
                        + lastLocationDate.toString());
            }

            // Same scheme as the network branch, with its own flag and listener for GPS.
            if (doPreGet) {

                boolean launchNewPreGet = false;

                // pre get the last best location from GPS Provider when :
                // the last position from GPS is NULL or too old and
                // no search from GPS is already running
                if ((LastGPSLocation == null)
                        || ((System.currentTimeMillis() - LastGPSLocation.getTime()) > preGetTimeThreshold)) {
                    synchronized (PlatformService.class) {
                        if (!mCurrentSearchGPSLocation) {
                            mCurrentSearchGPSLocation = true;
                            launchNewPreGet = true;
                        }
                    }
                }

                final LocationListener gpsLocationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        synchronized (PlatformService.class) {

                            mCurrentSearchGPSLocation = false;

                            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Gps Done");
                        }
                    }
                };

                if (launchNewPreGet) {

                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Gps Start");

                    // the location request and its time out run on the same thread
                    boolean run = getInstance().platformServiceLooper.post(new Runnable() {
                        @Override
                        public void run() {
                            locationHelper.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                                    gpsLocationListener, null);
                            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Gps Started");
                        }
                    });

                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Gps Run: " + run);

                    // GPS time-out, same as the network one: after timeOutInSeconds * 1000 ms the
                    // listener is removed and the flag cleared.
                    run = getInstance().platformServiceLooper.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            locationHelper.removeUpdates(gpsLocationListener);
                            synchronized (PlatformService.class) {
                                mCurrentSearchGPSLocation = false;
                            }
                            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Gps Time Out");
                        }
                    }, (timeOutInSeconds * 1000)); // locationRequestTimeOutTimer

                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Location Gps Time Out Run: " + run);
                }
            }
        }

        // The timestamp moves whenever pre-get stayed enabled, even if no search was started
        // because the fixes were fresh or a search was running, so the throttle window restarts.
        if (doPreGet) {
            synchronized (PlatformService.class) {
                mLastGetBestLocationTime = System.currentTimeMillis();
            }
        }

        // With fixes from both providers, the smaller accuracy radius wins, and a tie goes to GPS.
        // For network 20 m against GPS 8 m, GPS is chosen; the age of the fixes is not compared.
        if ((LastNetworkLocation != null) || (LastGPSLocation != null)) {

            // Here we save the most accurate position
            if ((LastNetworkLocation != null) && (LastGPSLocation == null)) {
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Retrieving last best location"
                        + " from Network");

                bestLocation = new LocationInfo(LastNetworkLocation.getLatitude(),
                        LastNetworkLocation.getLongitude(), LastNetworkLocation.getAltitude(),
                        LastNetworkLocation.getAccuracy(), LastNetworkLocation.getTime());
            } else if ((LastGPSLocation != null) && (LastNetworkLocation == null)) {

                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Retrieving last best location"
                        + " from GPS");

                bestLocation = new LocationInfo(LastGPSLocation.getLatitude(),
                        LastGPSLocation.getLongitude(), LastGPSLocation.getAltitude(),
                        LastGPSLocation.getAccuracy(), LastGPSLocation.getTime());
            } else {
                if (LastNetworkLocation.getAccuracy() < LastGPSLocation.getAccuracy()) {
                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG,
                            "Retrieving most accurate last best location" + " from Network");

                    bestLocation = new LocationInfo(LastNetworkLocation.getLatitude(),
                            LastNetworkLocation.getLongitude(), LastNetworkLocation.getAltitude(),
                            LastNetworkLocation.getAccuracy(), LastNetworkLocation.getTime());
                } else {
                    ReportManagerAPI.log(LogLevel.LL_INFO, TAG,
                            "Retrieving most accurate last best location" + " from GPS");

                    bestLocation = new LocationInfo(LastGPSLocation.getLatitude(),
                            LastGPSLocation.getLongitude(), LastGPSLocation.getAltitude(),
                            LastGPSLocation.getAccuracy(), LastGPSLocation.getTime());
                }
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Failed retrieving last best location");
        }

        return bestLocation;
    }

    /**
     * Keeps one random UUID per ANDROID_ID value, using the ANDROID_ID itself as the preference
     * key. If ANDROID_ID changes, a new UUID is made and stored beside the old one.
     */
    public static String getApplicationUniqueID() {
        String androidId = Settings.Secure.getString(COMLib.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        SharedPreferences sharedpref = COMLib.getContext().getSharedPreferences(
                "wmc_shared_preferences", Context.MODE_PRIVATE);
        String applicationUniqueID = sharedpref.getString(androidId, "");

        if (applicationUniqueID.equals("")) {
            applicationUniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedpref.edit();
            editor.putString(androidId, applicationUniqueID);
            editor.commit();
        }
        return applicationUniqueID;
    }

    /**
     * Maps TelephonyManager network types onto the coarse codes above, for example HSDPA, HSUPA,
     * HSPAP and EVDO_B to HSPA, and 1xRTT to EDGE. A null argument, or any unlisted type including
     * NETWORK_TYPE_UNKNOWN, logs a warning and gives CELLULAR_NETWORK_TYPE_UNKNOWN.
     */
    public static int valueOfCellularNetworkType(Integer cellularNetworkType) {
        int val = CELLULAR_NETWORK_TYPE_UNKNOWN;
        if (cellularNetworkType == null) {
            ReportManagerAPI.warn(TAG, "Cellular Network Type UNKNOWN: null");
        } else {
            switch (cellularNetworkType.intValue()) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    val = CELLULAR_NETWORK_TYPE_EDGE;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    val = CELLULAR_NETWORK_TYPE_GPRS;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    val = CELLULAR_NETWORK_TYPE_UMTS;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    val = CELLULAR_NETWORK_TYPE_LTE;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    val = CELLULAR_NETWORK_TYPE_HSPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    val = CELLULAR_NETWORK_TYPE_HSPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    val = CELLULAR_NETWORK_TYPE_HSPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    val = CELLULAR_NETWORK_TYPE_HSPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    val = CELLULAR_NETWORK_TYPE_UMTS;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    val = CELLULAR_NETWORK_TYPE_UMTS;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    val = CELLULAR_NETWORK_TYPE_HSPA;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    val = CELLULAR_NETWORK_TYPE_UMTS;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    val = CELLULAR_NETWORK_TYPE_GPRS;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    val = CELLULAR_NETWORK_TYPE_EDGE;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    val = CELLULAR_NETWORK_TYPE_GPRS;
                    break;
                default:
                    ReportManagerAPI.warn(TAG, "Cellular Network Type UNKNOWN: " + cellularNetworkType);
            }
        }
        return val;
    }

    /**
     * Service state as last tracked by serviceStatusListener, which only gets updates after
     * registerReceivers() has attached it.
     */
    public static int getServiceState() {
        return PlatformService.getInstance().serviceStatusListener.getState();
    }

    public static boolean isNetworkRoaming() {
        return PlatformService.getInstance().telephonyHelper.isNetworkRoaming();
    }

    /**
     * Reads the power receiver's state; that receiver is not attached by registerReceivers().
     */
    public static boolean isPowerConnected() {
        return PlatformService.getInstance().mPowerReceiver.isPowerConnected();
    }

    /**
     * True when Wi-Fi is connected. Otherwise, when orEquivalent is set and the API level is 13 or
     * higher, a connected Ethernet or Bluetooth network also counts. With orEquivalent false, only
     * Wi-Fi counts.
     */
    public static boolean isUsingWifi(boolean orEquivalent) {
        boolean usingWiFi = true;
        ConnectivityManager connManager = (ConnectivityManager) COMLib.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((info == null) || !info.isConnected()) {
            usingWiFi = false;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) && orEquivalent) {
                info = connManager.getNetworkInfo(9); // TYPE_ETHERNET, but not visible using SDK < 13
                if (info != null) {
                    usingWiFi |= info.isConnected();
                }
                info = connManager.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
                if (info != null) {
                    usingWiFi |= info.isConnected();
                }
            }
        }
        return usingWiFi;
    }

    public static boolean isVoiceCapable() {
        return PlatformService.getInstance().telephonyHelper.isVoiceCapable();
    }

    /**
     * Only checks that SEND_SMS is granted; it does not look at telephony hardware or the SIM.
     */
    public static boolean isXMSAvailable() {
        return ContextCompat.checkSelfPermission(COMLib.getContext(), android.Manifest.permission.SEND_SMS) ==
               PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the DATA_SUSPENDED state counts as disabled; DATA_DISCONNECTED and the other states
     * return false.
     */
    public static boolean isDataDisabled() {
        return PlatformService.getInstance().telephonyHelper
                .getDataState() == TelephonyManager.DATA_SUSPENDED;
    }

    /**
     * Milliseconds since boot, including time spent in deep sleep, so it keeps growing while the
     * device sleeps.
     */
    public static long getUpTime() {
        return android.os.SystemClock.elapsedRealtime();
    }

    /**
     * Telephony support comes from the package manager's feature list. For SMS receive and
     * external storage writes, support is false only on Marshmallow and later when the runtime
     * permission is not granted; before that it is reported as true. Unknown feature ids give
     * false.
     */
    public static boolean isSystemFeatureSupported(int systemFeature) {
        boolean supported = true;
        PlatformService platformService = PlatformService.getInstance();
        switch (systemFeature) {
            case SYSTEM_FEATURE_TELEPHONY:
                // The package manager is fetched once and kept on the instance, with the same
                // double-checked pattern as the files directory.
                if (platformService.mPackageManager == null) {
                    synchronized (PlatformService.class) {
                        if (platformService.mPackageManager == null) {
                            platformService.mPackageManager = COMLib.getContext().getPackageManager();
                        }
                    }
                }
                supported = platformService.mPackageManager
                        .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                break;
            case SYSTEM_FEATURE_RECEIVE_SMS:
                if ((MarshmallowHelper.supportsMarshmallow()) &&
                        ContextCompat.checkSelfPermission(COMLib.getContext(),
                                android.Manifest.permission.RECEIVE_SMS) !=
                        PackageManager.PERMISSION_GRANTED) {
                    supported = false;
                }
                break;
            case SYSTEM_FEATURE_WRITE_EXTERNAL_STORAGE:
                if ((MarshmallowHelper.supportsMarshmallow()) &&
                        ContextCompat.checkSelfPermission(COMLib.getContext(),
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                    supported = false;
                }
                break;
            default:
                supported = false;
        }
        return supported;
    }

    /**
     * Wake locks are reference counted by default, so each acquireCpuLock must be matched by one
     * releaseCpuLock. Releasing a lock that is not held throws a RuntimeException.
     */
    public static void acquireCpuLock() {
        getInstance().cpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        getInstance().cpuWakeLock.release();
    }

    /**
     * The trigger time is the wall-clock time when the looper runs the task plus delay
     * milliseconds, so a delay of 5000 fires about 5 s after that point. RTC_WAKEUP wakes the
     * device. Reusing the one PendingIntent means each call replaces the previously scheduled
     * alarm.
     */
    public static void scheduleAlarm(final long delay) {
        getInstance().platformServiceLooper.post(new Runnable() {
            @Override
            public void run() {
                AlarmManager alarmManager = getInstance().alarmManager;
                PendingIntent alarmPendingIntent = getInstance().alarmPendingIntent;
                Date triggerTime = new Date(System.currentTimeMillis() + delay);
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                                 triggerTime.getTime(), alarmPendingIntent);
                ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "Alarm created, triggering at " +
                        triggerTime);
            }
        });
    }

    /**
     * Also posted to the looper, so a cancel after a schedule from the same thread is applied in
     * the order the calls were made.
     */
    public static void cancelAlarm() {
        getInstance().platformServiceLooper.post(new Runnable() {
            @Override
            public void run() {
                AlarmManager alarmManager = getInstance().alarmManager;
                PendingIntent alarmPendingIntent = getInstance().alarmPendingIntent;
                alarmManager.cancel(alarmPendingIntent);
                ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "Alarm canceled");
            }
        });
    }

    /**
     * Returns the ordinal of the enum value from KitKatHelper, so native code depends on that
     * enum's declaration order.
     */
    public static int getDefaultSmsApp() {
        return KitKatHelper.getDefaultSmsApp(COMLib.getContext()).ordinal();
    }

    public static boolean isDefaultSmsApp() {
        return KitKatHelper.isDefaultSmsApp(COMLib.getContext());
    }

    public static boolean supportsDefaultSmsApp() {
        return KitKatHelper.supportsKitKat();
    }

    /**
     * Attaches every dynamic receiver and the service-state listener. The alarm and shutdown
     * receivers use the filters they build themselves; the call receivers use phone-state and
     * new-outgoing-call filters.
     */
    public static void registerReceivers() {
        PlatformService service = getInstance();
        if (service != null) {
            Context context = COMLib.getContext();
            service.networkReceiver.registerReceiver(context);
            service.subscriberHandler.registerReceiver(context);
            // The alarm PendingIntent is an implicit broadcast, so it reaches alarmReceiver only
            // while this registration is active.
            context.registerReceiver(service.alarmReceiver, service.alarmReceiver.getIntents());
            context.registerReceiver(service.shutdownReceiver, service.shutdownReceiver.getIntents());
            context.registerReceiver(service.mCellularCallManager.getCellularCallReceiver(),
                    new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            context.registerReceiver(
                    service.mCellularCallManager.getOutgoingCellularCallReceiver(),
                    new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL)
            );
            service.telephonyHelper.listen(service.serviceStatusListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE);
        }
    }

    /**
     * Mirrors registerReceivers. Context.unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered, so this belongs after a matching register call.
     */
    public static void unregisterReceivers() {
        PlatformService service = getInstance();
        if (service != null) {
            Context context = COMLib.getContext();
            service.networkReceiver.unregisterReceiver(context);
            service.subscriberHandler.unregisterReceiver(context);
            context.unregisterReceiver(service.alarmReceiver);
            context.unregisterReceiver(service.shutdownReceiver);
            context.unregisterReceiver(service.mCellularCallManager.getCellularCallReceiver());
            context.unregisterReceiver(
                    service.mCellularCallManager.getOutgoingCellularCallReceiver());
            // LISTEN_NONE stops the service-state updates, so getServiceState keeps the last value
            // it saw.
            service.telephonyHelper.listen(service.serviceStatusListener,
                    PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Ports are recorded by DataSMSReceiver itself; this method and its counterpart only delegate.
     */
    protected static void registerDataSMSReceiver(short port) {
        DataSMSReceiver.registerPort(port);
    }

    protected static void unregisterDataSMSReceiver(short port) {
        DataSMSReceiver.unregisterPort(port);
    }

    /**
     * Sends the error key as an extra of a broadcast with SHOW_ERROR_KEY_ACTION; whatever listens
     * for that action decides how to show it.
     */
    public static void showErrorKey(String key) {
        Intent i = new Intent(SHOW_ERROR_KEY_ACTION);
        i.putExtra(SHOW_ERROR_KEY, key);
        COMLib.getContext().sendBroadcast(i);
    }

    /**
     * The airplane mode setting moved from Settings.System to Settings.Global in API 17, so the
     * table read depends on the version. A missing setting reads as 0, which means off.
     */
    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn() {
        boolean airplaneModeOn = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            airplaneModeOn = 0 != Settings.System.getInt(COMLib.getContext().getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0);
        } else {
            airplaneModeOn = 0 != Settings.Global.getInt(COMLib.getContext().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        }
        return airplaneModeOn;
    }

    /**
     * Stores the new state before calling native code, so a native callback that asks
     * getApplicationState sees the new value.
     */
    public void appStateChanged(int appState) {
        mApplicationState = appState;
        onApplicationStateChanged(mApplicationState);
    }

    /**
     * Returns the whole quirk record; the per-field getters at the end of the class are the
     * finer-grained way to read it.
     */
    @Deprecated
    public static DeviceInfo.AudioQuirks getMaxAudioLevels() {
        return DeviceInfo.getAudioQuirks();
    }

    public static String getRingtoneFilePath(String fileName) {
        return RingtoneHelper.getRingtoneFilePath(COMLib.getContext(), fileName);
    }

    /**
     * Silent mode never vibrates. Vibrate mode and unknown modes always vibrate. Normal mode
     * vibrates unless the vibrate_when_ringing setting is 0, and a missing setting means vibrate.
     * The pattern waits 1000 ms, then vibrates 1000 ms. A repeat index of 0 loops the whole
     * pattern, while -1 plays it once.
     */
    public static void startVibrating(boolean loopVibration) {
        Vibrator vibe = (Vibrator) COMLib.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        AudioManager audioManager = (AudioManager) COMLib.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        boolean vibrate = false;
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                vibrate = true;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrate = true;
                break;
            case AudioManager.RINGER_MODE_SILENT:
                vibrate = false;
                break;
            default:
                vibrate = true;
                break;
        }
        if (vibrate) {
            // In "Normal" ringer mode, only vibrate if the device settings allow vibration
            // when ringing.
            if (AudioManager.RINGER_MODE_NORMAL == ringerMode) {
                try {
                    int enable = Settings.System.getInt(COMLib.getContext().getContentResolver(),
                                                        "vibrate_when_ringing");
                    ReportManagerAPI.debug(TAG, "startVibrating: vibrate_when_ringing="+enable);
                    if (enable == 0) {
                        return;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    ReportManagerAPI.warn(TAG, "\"vibrate_when_ringing\" system setting not " +
                            "available, default to vibrate");
                }
            }
            long pauseLength = (long) PlatformService.PAUSE_LENGTH;
            long vibrateLength = (long) PlatformService.VIBRATE_LENGTH;
            long[] patern = new long[]{pauseLength, vibrateLength};
            vibe.vibrate(patern, loopVibration ? 0 : -1);
        }
    }

    /**
     * Cancels any vibration in progress, including a looping one started by startVibrating(true).
     */
    public static void stopVibrating() {
        Vibrator vibe = (Vibrator) COMLib.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibe.cancel();
    }

    /**
     * Last speakerphone state seen by isSpeakerphoneOn; getMaxSpeakerLevel reads it instead of
     * asking AudioManager.
     */
    private static Boolean mSpeakerphoneOn = false;

    /**
     * On devices with the speakerPhoneMode quirk, the audio mode is switched to in-call and back
     * to normal before the speaker is set. The result is read back through isSpeakerphoneOn, so a
     * real change is also reported to native code.
     */
    public static boolean setSpeakerphoneOn(boolean on) {
        AudioManager audioManager = (AudioManager) COMLib.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        AudioQuirks audioQuirks = DeviceInfo.getAudioQuirks();
        if (audioQuirks.speakerPhoneMode) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        audioManager.setSpeakerphoneOn(on);
        return isSpeakerphoneOn();
    }

    /**
     * Compares AudioManager's speakerphone state with the last one seen. On a change, native code
     * is told the old and new maximum levels, but only if speaker and earpiece maxima differ. With
     * an earpiece maximum of 5 and a speaker maximum of 7, switching the speaker on sends (5, 7),
     * and switching it off sends (7, 5).
     */
    public static boolean isSpeakerphoneOn() {
        AudioManager audioManager = (AudioManager) COMLib.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        AudioQuirks audioQuirks = DeviceInfo.getAudioQuirks();
        boolean speakerphoneOnHasChanged = false;
        boolean speakerphoneOn;
        synchronized (mSpeakerphoneOn) {
            speakerphoneOn = audioManager.isSpeakerphoneOn();
            if (speakerphoneOn != mSpeakerphoneOn.booleanValue()) {
                mSpeakerphoneOn = speakerphoneOn;
                speakerphoneOnHasChanged = true;
            }
        }
        if (speakerphoneOnHasChanged && audioQuirks.maxSpeakerPhoneLevel != audioQuirks.maxInnerPhoneLevel) {
            onMaxSpeakerLevelChanged(
                    speakerphoneOn ? audioQuirks.maxInnerPhoneLevel : audioQuirks.maxSpeakerPhoneLevel,
                    speakerphoneOn ? audioQuirks.maxSpeakerPhoneLevel : audioQuirks.maxInnerPhoneLevel
            );
        }
        return speakerphoneOn;
    }

    /**
     * Uses the last state recorded by isSpeakerphoneOn, so it can lag behind AudioManager until
     * isSpeakerphoneOn or setSpeakerphoneOn runs again.
     */
    public static int getMaxSpeakerLevel() {
        AudioQuirks audioQuirks = DeviceInfo.getAudioQuirks();
        int maxSpeakerLevel = 0;
        synchronized (mSpeakerphoneOn) {
            maxSpeakerLevel =
                    mSpeakerphoneOn ? audioQuirks.maxSpeakerPhoneLevel : audioQuirks.maxInnerPhoneLevel;
        }
        return maxSpeakerLevel;
    }

    /**
     * Microphone maximum and the AudioTrack flag come straight from the device quirk record and do
     * not depend on the speakerphone state.
     */
    public static int getMaxMicLevel() {
        AudioQuirks audioQuirks = DeviceInfo.getAudioQuirks();
        return audioQuirks.maxMicLevel;
    }

    public static boolean useAudioTrackQuirk() {
        AudioQuirks audioQuirks = DeviceInfo.getAudioQuirks();
        return audioQuirks.useAudioTrack;
    }

    /**
     * Install state lookups and install-state receiver registration all delegate to
     * ApplicationMonitor by package id.
     */
    public static int getApplicationInstallState(final String packageId) {
        return ApplicationMonitor.getApplicationInstallState(packageId);
    }

    public static void registerAppInstallStateReceiver(String packageId) {
        ApplicationMonitor.registerAppInstallStateReceiver(packageId);
    }

    public static void unregisterAppInstallStateReceiver(String packageId) {
        ApplicationMonitor.unregisterAppInstallStateReceiver(packageId);
    }

    /**
     * Gives other classes the same telephony helper this instance listens with, instead of a new
     * one.
     */
    public TelephonyHelper getTelephonyHelper() {
        return telephonyHelper;
    }
}
