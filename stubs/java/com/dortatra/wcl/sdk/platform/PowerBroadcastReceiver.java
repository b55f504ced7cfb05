// Engine stand-in: follows whether the device is on power and tells the service.
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Engine stand-in: follows whether the device is on power and tells the service.
 */
public class PowerBroadcastReceiver extends BroadcastReceiver {

    private final IntentFilter mIntents = new IntentFilter();
    private boolean mPowerConnected;

    public PowerBroadcastReceiver(PlatformService service, Context context) {
        mIntents.addAction(Intent.ACTION_POWER_CONNECTED);
        mIntents.addAction(Intent.ACTION_POWER_DISCONNECTED);
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mPowerConnected = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mPowerConnected = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
        PlatformService.onPowerConnectedChanged(mPowerConnected);
    }

    public boolean isPowerConnected() {
        return mPowerConnected;
    }

    public IntentFilter getIntents() {
        return mIntents;
    }
}
