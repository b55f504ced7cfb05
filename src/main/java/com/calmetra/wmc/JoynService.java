/*
 * Runs the long-lived background service that starts the communication library and keeps it
 * configured. The first start command triggers initialization. When the app sits on an SD card,
 * initialization waits until the user answers a warning dialog. A receiver registered in onCreate
 * and removed in onDestroy reloads the local configuration on a settings broadcast. Listeners in a
 * static set are told when they subscribe and again when the service is destroyed. When the task
 * is swiped away, the service clears all notifications and, on KitKat and later, schedules its own
 * restart.
 */
package com.calmetra.wmc;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_WARN;
import static com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL;
import static com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsQualityManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.INotificationEvents;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.LinkedHashSet;
import java.util.Set;

public class JoynService extends Service {
    private static final String TAG = "JoynService";
    private static final String ACTION_SETTINGS_UPDATE_CONFIG = "it.fastweb.tryllo.settings.SETTINGS_UPDATE_CONFIG";

    /**
     * Static, so it outlives any one service instance; LinkedHashSet keeps subscription order and
     * ignores a listener that is added twice.
     */
    private static Set<INotificationEvents> sNotifications = new LinkedHashSet<>();

    /**
     * Holds -1 until the first onStartCommand, which is how the service tells its first start from
     * later ones.
     */
    private int mStartId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReportManagerAPI.log(LL_DEBUG, TAG, "Received Intent | Action=" + intent.getAction());
            // Connectivity broadcasts also reach this receiver but only produce the log line
            // above; only the settings action is acted on.
            if (ACTION_SETTINGS_UPDATE_CONFIG.equalsIgnoreCase(intent.getAction())) {
                // Get rid of COMLib initialization error
                DialogManager.dismissDialog("COMLib initialization error");

                // Reload configurations
                ControlManager.getInstance().reloadLocalConfig(ConfigUtils.getConfigPath(context));
            }
        }
    };

    public static void addSubscriber(INotificationEvents listener) {
        // onSubscribeEvent is called even when the listener was already in the set and add
        // returned false.
        sNotifications.add(listener);
        listener.onSubscribeEvent();
    }

    /**
     * Only notifies listeners and does not clear the static set, so the same listeners are
     * notified again if a later instance is destroyed.
     */
    private void unsubscribe() {
        for (INotificationEvents listener : sNotifications) {
            listener.onUnsubscribeEvent();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        ReportManagerAPI.log(LL_DEBUG, TAG, "Binding...");
        // Returning null means clients cannot bind, so the service can only be used through
        // startService.
        return null;
    }

    private void initialize() {
        // Check for SD Card
        if (Utils.isInstalledOnSdCard()) {
            ReportManagerAPI.log(LL_WARN, TAG, "Application in installed on SD Card.. Showing warning to user");
            // Both buttons dismiss the dialog and then run doInitialize, so initialization is
            // delayed until the user answers, not skipped; persistent keeps the dialog around
            // until a button is chosen.
            DialogParams dialogParams = new DialogParams.Builder(
                    CustomDialogType.DIALOG_BUTTONS,
                    PriorityLevel.PRIORITY_LOW)
                    .dialogId("SD Card warning")
                    .title(getString(R.string.dialog_sdcard_warning_title))
                    .message(getString(R.string.dialog_sdcard_warning_message))
                    .persistent(true)
                    .addButton(getString(R.string.dialog_discard_button), BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);

                            ReportManagerAPI.log(LL_DEBUG, TAG, "Application installed on SDCard: User has ignored and dismissed 'Installed on SDCard warning' dialog");
                            doInitialize();
                        }
                    })
                    .addButton(getString(R.string.dialog_app_info_button), BUTTON_NEUTRAL, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);

                            ReportManagerAPI.log(LL_DEBUG, TAG, "Application installed on SDCard: Opening application details");

                            // Initialization runs before the settings screen is opened, so it
                            // still happens if starting that activity throws below.
                            doInitialize();
                            try {
                                WmcApplication.getContext().startActivity(
                                        IntentCreator.Base.openApplicationDetails(WmcApplication.getContext().getPackageName())
                                );
                            } catch (Exception e) {
                                ReportManagerAPI.log(LL_DEBUG, TAG, "Unable to open application details view. " + e.toString());
                            }
                        }
                    })
                    .build();
            DialogManager.createDialog(dialogParams);
        } else {
            ReportManagerAPI.log(LL_DEBUG, TAG, "Application in installed on internal memory. Initializing...");
            doInitialize();
        }
    }

    private void doInitialize() {
        // Initialize ComLib
        ReportManagerAPI.log(LL_DEBUG, TAG, "Initialize Comlib");
        ControlManager.getInstance().initialize();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ReportManagerAPI.log(LL_DEBUG, TAG, "Creating Service");

        // Prepare the managers
        CallsManager.getInstance();
        CallsCSManager.getInstance();
        ConferenceManager.getInstance();
        CallsQualityManager.getInstance();

        // Initialize variables
        mStartId = -1;

        IntentFilter filter = new IntentFilter();
        // set intent to be detected
        filter.addAction(ACTION_SETTINGS_UPDATE_CONFIG);
        // Registered here and unregistered in onDestroy; both calls must stay paired, or the
        // receiver leaks or unregistering throws.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // register broadcast receiver
        this.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ReportManagerAPI.log(LL_DEBUG, TAG, "Destroying Service");

        unsubscribe();
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ReportManagerAPI.log(LL_DEBUG, TAG, "onStartCommand flags=" + flags + " startId=" + startId);

        // Initialize if not yet done before
        if (mStartId == -1) {
            initialize();
            mStartId = startId;
        }

        // We want this service to continue running until it is explicitly stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        ReportManagerAPI.debug(TAG, "onTaskRemoved. action=" + intent.getAction());
        final NotificationManager notificationManager = (NotificationManager) WmcApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // setExact exists only from API 19, so older devices get no scheduled restart here.
        if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT)) {
            ReportManagerAPI.info(TAG, "onTaskRemoved. Kit-kat version. Service will be restarted in 1000 ms");
            // Schedule the service restart
            Intent restartJoynService = new Intent(getApplicationContext(), this.getClass());
            restartJoynService.setPackage(getPackageName());
            // Request code 1 and FLAG_ONE_SHOT give a single-use pending intent that targets this
            // service class.
            PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartJoynService, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake a sleeping device, so the restart fires 1000 ms after
            // now, or at the next wake-up if that is later.
            alarmService.setExact(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + 1000L,
                    restartPendingIntent);
        }
        super.onTaskRemoved(intent);
    }
}
