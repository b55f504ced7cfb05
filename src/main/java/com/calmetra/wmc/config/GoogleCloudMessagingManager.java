package com.calmetra.wmc.config;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.IOException;

public class GoogleCloudMessagingManager {

    private DeviceUtils.IConnectivityListener connectivityListener;

    /**
     * gcm.register does network I/O, so registration runs on a new thread. Nothing is started when
     * shouldRegister is false.
     */
    public GoogleCloudMessagingManager() {
        if (shouldRegister()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    registerGoogleCloudMessaging(WmcApplication.getContext());
                }
            })
            .start();
        }
    }

    /**
     * Registers the application for Cloud Notifications on behalf of the user
     *
     * @param context context
     */
    public void registerGoogleCloudMessaging(Context context) {
        String token = PlatformService.getNotificationToken();
        String version = PlatformService.getNotificationVersion();
        String appVersion = Utils.getAppVersionName();

        // A stored token is reused only if it was obtained by the current app version. After an
        // upgrade, a new token is requested.
        if (TextUtils.isEmpty(token) || !TextUtils.equals(version, appVersion)) {
            // Register user to GCM

            token = registerOnServer(context);
            if (TextUtils.isEmpty(token)) {
                // On failure nothing is stored, and the enabled flag and tag are left unchanged. A
                // retry comes from the connectivity listener.
                return;
            }

            PlatformService.setNotificationToken(token);
            PlatformService.setNotificationVersion(appVersion);
        }

        // GCM has been registered with success
        Preferences.putBoolean(WmcApplication.getContext(), "google_cloud_messaging_notifications", true);

        // A non-empty tag is what shouldRegister checks. Clearing it forces registration next
        // time.
        PlatformService.setNotificationTag("+u.wit.gcm");
    }

    /**
     * Register to GCM server
     *
     * @param context context
     * @return the registration id, or null if the registration failed
     */
    private String registerOnServer(final Context context) {
        String regid = null;
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        try {
            regid = gcm.register("YOUR_GCM_SENDER_ID");
        } catch (IOException ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "GoogleCloudMessagingManager", "Could not register application on Google Cloud Messaging");

            // Only one listener is created, so repeated failures do not add more subscriptions. On
            // reconnect, the full registration flow runs again.
            if (connectivityListener == null) {
                connectivityListener = new DeviceUtils.IConnectivityListener() {
                    @Override
                    public void onConnectivityChanged(boolean isConnected, boolean isSIMChanged) {
                        if (isConnected) {
                            // Device has connectivity again, retry registration if needed
                            registerGoogleCloudMessaging(WmcApplication.getContext());
                        }
                    }
                };

                DeviceUtils.subscribeConnectivityEvents(connectivityListener);
            }

            return null;
        }

        if (connectivityListener != null) {
            DeviceUtils.unsubscribeConnectivityEvents(connectivityListener);
            connectivityListener = null;
        }

        return regid;
    }

    /**
     * Unregisters from GCM
     */
    public void unregisterGoogleCloudMessaging() {
        // With an empty tag, shouldRegister returns true whenever notifications are enabled again.
        PlatformService.setNotificationTag("");

        Preferences.putBoolean(WmcApplication.getContext(), "google_cloud_messaging_notifications", false);
    }

    /**
     * Verifes if he needs to register google MC
     * It happens if he has never registered or version of the app has changed
     *
     * @return true if it is needed to register GCM
     */
    private boolean shouldRegister() {
        // Registration is needed only while notifications are enabled and one of these holds: the
        // tag is empty, the token is empty, or the token belongs to a different app version.
        boolean shouldRegister = false;

        // Verifies if GCM notifications are enabled
        if (Preferences.isGoogleCloudNotificationsEnabled()) {
            // Checks if the client should download the token again
            if (TextUtils.isEmpty(PlatformService.getNotificationTag())) {
                shouldRegister = true;
            } else {
                String token = PlatformService.getNotificationToken();
                String version = PlatformService.getNotificationVersion();
                String appVersion = Utils.getAppVersionName();

                if (TextUtils.isEmpty(token) || !TextUtils.equals(version, appVersion)) {
                    shouldRegister = true;
                }
            }
        }

        return shouldRegister;
    }
}
