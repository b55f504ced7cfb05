// Engine stand-in: passes data SMS that arrive on a port the engine listens to on to the service.
package com.dortatra.wcl.sdk.platform.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.dortatra.wcl.sdk.platform.PlatformService;

import java.util.HashSet;
import java.util.Set;

/**
 * Engine stand-in: passes data SMS that arrive on a port the engine listens to on to the service.
 */
public class DataSMSReceiver extends BroadcastReceiver {

    private static final Set<Short> sPorts = new HashSet<>();

    public static synchronized void registerPort(short port) {
        sPorts.add(port);
    }

    public static synchronized void unregisterPort(short port) {
        sPorts.remove(port);
    }

    private static synchronized boolean isRegistered(short port) {
        return sPorts.contains(port);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        short port = (short) intent.getData().getPort();
        if (!isRegistered(port)) {
            return;
        }
        for (SmsMessage message : android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            if (message != null && message.getUserData() != null) {
                PlatformService.onDataSMSReceivedCallback(new String(message.getUserData()), port);
            }
        }
    }
}
