// Engine stand-in: the subscriber (SIM) the engine works for: the device's SIM as read from the
// platform, the last one seen, and a requested one.
package com.dortatra.wcl.sdk.platform.subscriber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.util.COMLibPreferences;

/**
 * Engine stand-in: the subscriber (SIM) the engine works for: the device's SIM as read from the
 * platform, the last one seen, and a requested one.
 */
public class SubscriberHandler {

    private static final String KEY_LAST_IMSI = "last_imsi";

    private String mRequestedIMSI;
    private String mAppIMSI;

    private final BroadcastReceiver mSimReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reset();
        }
    };

    private static TelephonyManager telephony() {
        return (TelephonyManager) COMLib.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String simOperator() {
        String operator = telephony().getSimOperator();
        return operator == null ? "" : operator;
    }

    public String getAppMCC() {
        String operator = simOperator();
        return operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    public String getAppMNC() {
        String operator = simOperator();
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    public String getDeviceIMSI() {
        try {
            return telephony().getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public synchronized String getAppIMSI() {
        if (mAppIMSI == null) {
            mAppIMSI = getDeviceIMSI();
            if (!TextUtils.isEmpty(mAppIMSI)) {
                COMLibPreferences.putString(COMLib.getContext(), KEY_LAST_IMSI, mAppIMSI);
            }
        }
        return mAppIMSI;
    }

    public String getLastIMSI() {
        return COMLibPreferences.getString(COMLib.getContext(), KEY_LAST_IMSI, "");
    }

    /** The device's SIM state as the platform reports it (TelephonyManager.SIM_STATE_*). */
    public int getDeviceSIMCardState() {
        return telephony().getSimState();
    }

    public synchronized String getRequestedIMSI() {
        return mRequestedIMSI;
    }

    /** Forgets the last subscriber seen and returns what it was. */
    public String resetLastSubscriber() {
        String last = getLastIMSI();
        COMLibPreferences.putString(COMLib.getContext(), KEY_LAST_IMSI, "");
        return last;
    }

    /** Sets the requested subscriber and returns the previous one. */
    public synchronized String resetRequestedIMSI(String imsi) {
        String previous = mRequestedIMSI;
        mRequestedIMSI = imsi;
        return previous;
    }

    /** Reads the application's subscriber again and returns it. */
    public synchronized String resetAppSubscriber() {
        mAppIMSI = null;
        return getAppIMSI();
    }

    /** Drops what was read, so the next read asks the platform again. */
    public synchronized void reset() {
        mAppIMSI = null;
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(mSimReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(mSimReceiver);
    }
}
