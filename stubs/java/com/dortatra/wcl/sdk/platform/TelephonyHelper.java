// Engine stand-in: the engine's access to the device's telephony, over TelephonyManager.
package com.dortatra.wcl.sdk.platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: the engine's access to the device's telephony, over TelephonyManager. Reads
 * the platform refuses (no permission) answer empty.
 */
@SuppressLint("MissingPermission")
public class TelephonyHelper {

    private final TelephonyManager mTelephony;

    public TelephonyHelper(Context context) {
        mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void listen(PhoneStateListener listener, int events) {
        try {
            mTelephony.listen(listener, events);
        } catch (SecurityException e) {
            // no permission: no updates
        }
    }

    public int getNetworkType() {
        try {
            return mTelephony.getNetworkType();
        } catch (SecurityException e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public List<CellInfo> getAllCellInfo() {
        try {
            return mTelephony.getAllCellInfo();
        } catch (SecurityException e) {
            return new ArrayList<>();
        }
    }

    public int getPhoneType() {
        return mTelephony.getPhoneType();
    }

    @SuppressWarnings("deprecation")
    public CellLocation getCellLocation() {
        try {
            return mTelephony.getCellLocation();
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public int getCallState() {
        try {
            return mTelephony.getCallState();
        } catch (SecurityException e) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    @SuppressWarnings("deprecation")
    public String getDeviceId() {
        try {
            return mTelephony.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getNetworkOperator() {
        return mTelephony.getNetworkOperator();
    }

    public String getSimOperator() {
        return mTelephony.getSimOperator();
    }

    public String getSubscriberId() {
        try {
            return mTelephony.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public int getSimState() {
        return mTelephony.getSimState();
    }

    public int getDataState() {
        return mTelephony.getDataState();
    }

    public boolean isNetworkRoaming() {
        return mTelephony.isNetworkRoaming();
    }

    public boolean isVoiceCapable() {
        return mTelephony.isVoiceCapable();
    }
}
