/*
 * Receives incoming cloud messages and redirects the same intent to
 * GoogleCloudMessagingIntentService by setting its component, using the wakeful start so a wake
 * lock is held until that service calls completeWakefulIntent with the intent.
 */
package com.calmetra.wmc.config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dortatra.wcl.ReportManagerAPI;

public class GoogleCloudMessagingBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "GoogleCloudMessagingBroadcastReceiver", "Google Cloud Message received");

        ComponentName comp = new ComponentName(context.getPackageName(), GoogleCloudMessagingIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        intent.setComponent(comp);
        startWakefulService(context, intent);

        // Reports RESULT_OK as this broadcast's result code.
        setResultCode(Activity.RESULT_OK);
    }
}
