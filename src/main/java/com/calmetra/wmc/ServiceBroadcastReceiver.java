package com.calmetra.wmc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.sms.SMSModule;

/**
 * Class that will be called as an "entry point" to start the Service JoynService.
 */
public class ServiceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG_BROADCAST_RECEIVER = "ServiceBroadcastReceiver";

    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     * <p>
     * The service will be started (only if was not yet started before).
     *
     * @param context the Context receiving the intent
     * @param intent  the Intent being received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ReportManagerAPI.info(TAG_BROADCAST_RECEIVER, "onReceive. intent: " + toString(intent));

        // SMSModule.isStarted() is the only "already running" signal. If it reports false while
        // the service is alive, startService just reaches onStartCommand, which does nothing after
        // the first start.
        if (SMSModule.isStarted()) {
            ReportManagerAPI.debug(TAG_BROADCAST_RECEIVER, "onReceive. Service already started. Discarding request.");
        } else {
            // The service is not started, so lets start it
            ReportManagerAPI.info(TAG_BROADCAST_RECEIVER, "Starting service");
            // Explicit intent, so only JoynService in this package can receive it.
            Intent serviceIntent = new Intent(context, JoynService.class);

            // Start application service
            context.startService(serviceIntent);
        }
    }

    /**
     * Get a human-readable representation of the content of the intent.
     *
     * @param intent the non-null intent
     * @return a non-null object
     */
    private String toString(Intent intent) {
        String action = intent.getAction();
        String mimetype = intent.getType();
        Uri data = intent.getData();
        // Only extra keys are logged, never their values. Missing parts print as "null".
        return "action=" + action + "; MIME type=" + mimetype + "; data=" + data + "; extras=" + (intent.getExtras() != null ? intent.getExtras().keySet() : "null");
    }
}
