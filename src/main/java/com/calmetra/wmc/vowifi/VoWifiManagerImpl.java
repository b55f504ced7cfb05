/*
 * Tracks VoWifi status per Wi-Fi network through a persisted whitelist that maps each SSID to an
 * enabled flag, and passes connectivity changes on to subscribed IVoWifiEvent callbacks. The
 * constructor registers with DeviceUtils, whose callbacks drive onNewConnectionAvailable and
 * onConnectivityChanged. When the device joins a Wi-Fi SSID that has no whitelist entry, it may
 * post a status notification and shows a confirmation dialog. The user's answer is written back to
 * the whitelist, and subscribers are told through onKnownWifiStateUpdate. A network counts as
 * known once it has any entry, true or false.
 */
package com.calmetra.wmc.vowifi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.Notification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.vowifi.cb.IVoWifiEvent;
import com.calmetra.wmc.vowifi.cb.IVoWifiManager;

import it.fastweb.tryllo.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoWifiManagerImpl implements DeviceUtils.IConnectivityListener, IVoWifiManager {

    /**
     * VoWifi events subscribers
     */
    private List<IVoWifiEvent> mVoWifiEventCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Constructor. <br>
     * Controller must be initialized through the getInstance method
     */
    public VoWifiManagerImpl() {
        // subscribe to network changes notifications
        DeviceUtils.subscribeConnectivityEvents(this);
    }

    /**
     * Every subscriber hears onConnectionEstablishedToKnownWifi first, whatever network was
     * joined; the prompt follows only when Wi-Fi is up with a non-empty SSID that has no whitelist
     * entry yet.
     */
    @Override
    public void onNewConnectionAvailable() {
        // notify VoWiFi event subscribers that is connected
        onConnectionEstablished();

        // on new unknown wifi connection, display the dialog
        if (!isDeviceConnectedToKnownWifi() && isDeviceConnectedToWifi()) {
            onNewNetworkAvailable(DeviceUtils.getCurrentSSID());
        }
    }

    @Override
    public boolean getKnownWifiState() {
        // Looks the current SSID up twice; an SSID missing from the whitelist yields false, so an
        // unknown network reads the same as one the user declined.
        final boolean hasSsid = Preferences.getVoWifiWhitelist().containsKey(DeviceUtils.getCurrentSSID());
        return hasSsid ? Preferences.getVoWifiWhitelist().get(DeviceUtils.getCurrentSSID()) : false;
    }

    @Override
    public boolean isDeviceConnectedToWifi() {
        final ConnectivityManager connManager = (ConnectivityManager) COMLib.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Both conditions are needed: the Wi-Fi network must report connected and the current SSID
        // must be non-empty, otherwise the result is false.
        return mWifi.isConnected() && !TextUtils.isEmpty(DeviceUtils.getCurrentSSID());
    }

    @Override
    public boolean isDeviceConnectedToKnownEnabledWifi() {
        // True only for an SSID whose whitelist entry is true; an entry stored as false by the Not
        // now button fails this check.
        return isDeviceConnectedToKnownWifi() && getKnownWifiState();
    }

    @Override
    public void subscribe(IVoWifiEvent cb) {
        ReportManagerAPI.debug("VoWifiManagerImpl", "subscribe | cb=" + cb);
        // The contains check keeps a callback from being added twice, so each subscriber is
        // notified once per event.
        if (cb != null && !mVoWifiEventCallbacks.contains(cb)) {
            this.mVoWifiEventCallbacks.add(cb);
        }
    }

    @Override
    public void unsubscribe(IVoWifiEvent cb) {
        ReportManagerAPI.debug("VoWifiManagerImpl", "unsubscribe | cb=" + cb);
        if (cb != null && mVoWifiEventCallbacks.contains(cb)) {
            this.mVoWifiEventCallbacks.remove(cb);
        }
    }

    @Override
    public void notifyKnownWifiUpdate() {
        // The CopyOnWriteArrayList iterator walks a snapshot, so a callback that subscribes or
        // unsubscribes while being notified does not disturb this loop.
        for (IVoWifiEvent listener : mVoWifiEventCallbacks) {
            listener.onKnownWifiStateUpdate();
        }
    }

    @Override
    public void showConfirmationDialog(final String ssid) {
        // Nothing is shown when a dialog with this id and the SSID as tag is already reported
        // visible, so repeated connections to one network do not stack prompts.
        if (!DialogManager.isDialogVisible("VoWifi confirmation", ssid)) {
            final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                    .dialogId("VoWifi confirmation")
                    .title(WmcApplication.getContext().getString(R.string.vowifi_knownnetworks_dialog_title))
                    .persistent(true)
                    .tag(ssid)
                    .message(WmcApplication.getContext().getString(R.string.vowifi_knownnetworks_dialog_message, ssid))
                    .addButton(WmcApplication.getContext().getString(R.string.not_now), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(final DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);

                            // Reads the whole map, sets this SSID to false and writes it back; the
                            // entry still makes the network known, so the prompt is not offered
                            // again on the next connection to it.
                            final Map<String, Boolean> vowifiWhitelist = Preferences.getVoWifiWhitelist();
                            vowifiWhitelist.put(ssid, false);
                            Preferences.setVoWifiWhitelist(vowifiWhitelist);

                            // Subscribers are notified after the save, so any of them calling
                            // getKnownWifiState reads the new value.
                            notifyKnownWifiUpdate();

                            // Cancel the notification if any
                            StatusNotificationManager.cancelNotification("notification_vowifi".hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_VOWIFI);
                        }
                    })
                    .addButton(WmcApplication.getContext().getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(final DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);

                            final Map<String, Boolean> vowifiWhitelist = Preferences.getVoWifiWhitelist();
                            // Same read-modify-write as the negative button, but storing true, so
                            // isDeviceConnectedToKnownEnabledWifi now holds for this SSID.
                            vowifiWhitelist.put(ssid, true);
                            Preferences.setVoWifiWhitelist(vowifiWhitelist);

                            notifyKnownWifiUpdate();

                            // Cancel the notification if any
                            StatusNotificationManager.cancelNotification("notification_vowifi".hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_VOWIFI);
                        }
                    }).build();

            DialogManager.createDialog(params);
        }
    }

    /*
     * Private methods
     */

    private boolean isDeviceConnectedToKnownWifi() {
        // Any entry counts, whatever its boolean value.
        return Preferences.getVoWifiWhitelist().containsKey(DeviceUtils.getCurrentSSID());
    }

    private void onNewNetworkAvailable(final String ssid) {
        // With this preference off, unknown networks get neither a notification nor a dialog.
        if (Preferences.isVoWifiNotificationsEnabled()) {
            // create notification if the app is not in foreground
            if (!Utils.isApplicationInForeground()) {
                // The status notification is posted only while the app is in the background; the
                // dialog below is requested in both cases.
                createNotification(ssid);
            }

            // show confirmation dialog
            showConfirmationDialog(ssid);
        }
    }

    private void createNotification(final String ssid) {
        final Intent intent = IntentCreator.Calls.openVoWifiDialog(WmcApplication.getContext(), ssid);

        // Its id, the hash of the notification_vowifi string, matches the id both dialog buttons
        // pass to cancelNotification, so answering the dialog clears this notification.
        final BaseNotification notification = new Notification("notification_vowifi".hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_VOWIFI,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                WmcApplication.getContext().getString(R.string.vowifi_knownnetworks_dialog_title),
                WmcApplication.getContext().getString(R.string.vowifi_knownnetworks_dialog_title),
                WmcApplication.getContext().getString(R.string.vowifi_knownnetworks_dialog_message, ssid),
                -1,
                intent,
                -1);

        StatusNotificationManager.createNotification(notification);
    }

    /**
     * Notify callbacks that the user is connected
     */
    private void onConnectionEstablished() {
        for (IVoWifiEvent listener : mVoWifiEventCallbacks) {
            listener.onConnectionEstablishedToKnownWifi();
        }
    }

    /**
     * Notify callbacks that the user is disconnected
     */
    private void onDisconnect() {
        for (IVoWifiEvent listener : mVoWifiEventCallbacks) {
            listener.onDisconnect();
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected, boolean reconnecting) {
        // Only a loss of connectivity reaches subscribers here; new connections arrive through
        // onNewConnectionAvailable instead.
        if (!connected) {
            onDisconnect();
        }
    }
}
