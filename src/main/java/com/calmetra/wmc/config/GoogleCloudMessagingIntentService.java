/*
 * Handles each intent forwarded by GoogleCloudMessagingBroadcastReceiver on the IntentService
 * worker thread, one at a time. It reads the message type, logs send errors, deletions and regular
 * messages, and for a regular message starts JoynService when ControlManager reports that it still
 * requires initialisation. The wake lock taken by the receiver is released at the end whatever the
 * message type.
 */
package com.calmetra.wmc.config;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.control.ControlManager;

public class GoogleCloudMessagingIntentService extends IntentService {

    public GoogleCloudMessagingIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() ‐ Intent parameter is required.
        String messageType = gcm.getMessageType(intent);
        Bundle extras = intent.getExtras();

        // Intents with empty extras skip all handling but still reach the wake-lock release below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "GoogleCloudMessagingIntentService", "Google Cloud Message error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "GoogleCloudMessagingIntentService", "Google Cloud Message deletion: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "GoogleCloudMessagingIntentService", "Google Cloud Message message: " + extras.toString());

                // Only a regular message can start the client; error and deletion notices are just
                // logged.
                if (ControlManager.getInstance().requiresInit()) {
                    Intent intentService = new Intent(getApplicationContext(), JoynService.class);
                    startService(intentService);
                }
            }
        }

        // Release the wake lock
        GoogleCloudMessagingBroadcastReceiver.completeWakefulIntent(intent);
    }
}
