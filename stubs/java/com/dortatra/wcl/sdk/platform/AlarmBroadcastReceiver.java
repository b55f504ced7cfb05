// Engine stand-in: receives the engine's scheduled alarm and passes it to the service.
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Engine stand-in: receives the engine's scheduled alarm and passes it to the service.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_ALARM = "com.dortatra.wcl.sdk.platform.ALARM";

    private final IntentFilter mIntents;

    public AlarmBroadcastReceiver(PlatformService service, Context context) {
        mIntents = new IntentFilter(context.getPackageName() + "." + ACTION_ALARM);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PlatformService.onAlarmTriggered();
    }

    public IntentFilter getIntents() {
        return mIntents;
    }
}
