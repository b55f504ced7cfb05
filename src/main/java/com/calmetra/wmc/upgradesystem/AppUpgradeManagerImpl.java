/*
 * Drives the upgrade prompt: it receives upgrade data from system requests or configuration
 * updates, persists it as an UpgradeObject, and shows a dialog in the foreground or a status
 * notification in the background. A mandatory upgrade disables the master switch and marks the app
 * locked, and initializeApplication re-enables the switch once the stored data is no longer valid.
 * A prompt requested during a VoIP, video or circuit-switched call is deferred through a flag and
 * retried two seconds after the next call event, on the main looper.
 */
package com.calmetra.wmc.upgradesystem;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.api.eucr.EUCRAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.Notification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

public class AppUpgradeManagerImpl implements EUCRAPI.SystemRequestCallback, CallsCSManager.ICallCSStateChanged, ICallStateOngoing, ConfigurationCache.IConfigurationSubscriber, IAppUpgradeManager {

    /**
     * Set when a prompt was blocked by an ongoing call; cleared by either call callback, which
     * retries the prompt if the flag was set.
     */
    private boolean mRunOnCallFinished;
    private AppUpgradeManager.UpgradeObject mUpgradeObject;

    private static final int APP_UPGRADE_NOTIFICATION_DELAY_IN_MILLIS = 2000;

    /**
     * Constructor
     */
    public AppUpgradeManagerImpl() {
        CallsManager.getInstance().subscribeCallStateOngoingEvent(this);
        CallsCSManager.getInstance().subscribeCallCSStateChangedEvent(this);
        EUCRAPI.subscribeSystemRequest(this, "urn:wit:rcs:upgrade-info");
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);

        // Restores the last saved upgrade data, so the state survives restarts; with nothing saved
        // the object is a failed parse and never valid.
        mUpgradeObject = new AppUpgradeManager.UpgradeObject(Preferences.getAppUpgradeJSON());
    }

    @Override
    public void initializeApplication() {
        if (mUpgradeObject != null) {
            dismissNotification();
            // Invalid data (never received, an optional upgrade already dismissed, or an installed
            // version code above the recorded one) clears the upgrade state, and re-enables the
            // switch if a mandatory upgrade had locked the app.
            if (!mUpgradeObject.isValid()) {
                ReportManagerAPI.debug("AppUpgradeManager", "Resetting app upgrade logic");
                if (Preferences.getIsAppLocked()) {
                    changeMasterSwitch(true);
                }
                Preferences.resetAppUpdateLogic();
            } else if (mUpgradeObject.isMandatory()) {
                changeMasterSwitch(false);
            }
        }
    }

    /**
     * Enables or disables the application master switch, marking the application
     * as locked when an enabled switch gets disabled.
     *
     * @param enabled Value indicating if the master switch shall be enabled or not.
     */
    private void changeMasterSwitch(boolean enabled) {
        ReportManagerAPI.debug("AppUpgradeManager", enabled ? "Unlocking" : "Locking application.");
        // Locked is set only when the switch goes from enabled to disabled, so a switch the user
        // had already turned off is not marked as locked and is not re-enabled through that flag.
        if (Preferences.isMasterSwitchEnabled() && !enabled) {
            Preferences.setIsAppLocked(true);
        }
        Preferences.setMasterSwitchEnabled(enabled);
    }

    /**
     * Method that is called when an
     * EUCR message is received with data to notify to the user
     * that a new version of the application exists.
     *
     * @param systemData json string with the data to notify to the user
     *                   that a new version for the application exists.
     */
    public void notifyAppUpdate(String systemData) {
        ReportManagerAPI.debug("AppUpgradeManager", "Received new EUCR. Data= " + systemData);

        // New data replaces the old and is saved before anything is shown, so a dismissal from an
        // earlier upgrade is lost unless the payload carries already_dismissed.
        mUpgradeObject = new AppUpgradeManager.UpgradeObject(systemData);
        mUpgradeObject.save();

        // Records the installed version code, so isValid holds until a newer build is installed.
        Preferences.setEUCRVersion(Utils.getApplicationVersionCode());

        showUpdateDialog();
    }

    /**
     * Notifies the user that an update for the application is available.
     */
    @Override
    public void showUpdateDialog() {
        if (mUpgradeObject != null && mUpgradeObject.isValid()) {
            ReportManagerAPI.debug("AppUpgradeManager", "Requested notification during a call. Notification scheduled.");
            if (!CallsManager.getInstance().isOnVoipCall() && !CallsManager.getInstance().isOnVideoCall() && !CallsCSManager.getInstance().isOnCsCall()) {
                // No active call, notify the user
                if (!Utils.isApplicationInForeground()) {
                    showNotification();
                } else {
                    createDialog();
                }
                // Locking happens whether the user sees the dialog or only the notification.
                if (mUpgradeObject.isMandatory()) {
                    changeMasterSwitch(false);
                }
            } else {
                // If a call is still active when the delayed retry runs, the flag is set again and
                // waits for the next call event.
                ReportManagerAPI.debug("AppUpgradeManager", "Requested notification during a call. Notification scheduled.");
                // In call, notify the user after call has ended
                mRunOnCallFinished = true;
            }
        }
    }

    /**
     * Creates a dialog that will show information relative to the application upgrade process
     * Builds the message from the upgrade data and handles the UI into showing/hiding the dismiss option
     * and the upgrade option.
     */
    private void createDialog() {
        // With no URL there is no upgrade button, so only a dismiss button can be offered.
        boolean onlyDismiss = TextUtils.isEmpty(mUpgradeObject.getUpgradeURL());
        final boolean mandatory = mUpgradeObject.isMandatory();
        final DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_HIGH).dialogId("app_upgrade")
                .title(getString(R.string.app_upgrade_title)).persistent(true)
                .message((mandatory ? getString(R.string.app_upgrade_mandatory_message) : getString(R.string.app_upgrade_optional_message))
                        + (!TextUtils.isEmpty(mUpgradeObject.getWhatsNew()) ? "\n\n" + mUpgradeObject.getWhatsNew() : ""));

        // When false, the upgrade button is the only one; an optional upgrade without a URL keeps
        // its "not now".
        if (mUpgradeObject.isShowDismiss() || onlyDismiss && !mandatory) {
            // Example: show_dismiss 0, no URL and an optional upgrade give a single 'not now'
            // button; a URL with show_dismiss 1 gives both buttons.
            builder.addButton(onlyDismiss ? getString(R.string.not_now) : getString(R.string.app_upgrade_dismiss),
                    CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            // Persisting the dismissal makes an optional upgrade invalid from then
                            // on; a mandatory one stays valid.
                            mUpgradeObject.setAlreadyDismissed(true);
                            mUpgradeObject.save();
                            DialogManager.dismissDialog(fragment);
                        }
                    });
        }

        if (!onlyDismiss) {
            builder.addButton(getString(R.string.app_upgrade_upgrade),
                    CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            // Pressing upgrade also counts as dismissed, so an optional upgrade is
                            // not shown again even if the link could not be opened.
                            mUpgradeObject.setAlreadyDismissed(true);
                            mUpgradeObject.save();

                            boolean isValidUrl = Patterns.WEB_URL.matcher(mUpgradeObject.getUpgradeURL()).matches();
                            if (isValidUrl) {
                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mUpgradeObject.getUpgradeURL()));
                                // Needed because the activity is started from the application
                                // context rather than from an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                WmcApplication.getContext().startActivity(intent);
                            } else {
                                Toast.makeText(WmcApplication.getContext(), getString(R.string.error_code_error), Toast.LENGTH_SHORT).show();
                            }

                            // Dismiss only if upgrade is not mandatory
                            if (!mandatory) {
                                DialogManager.dismissDialog(fragment);
                            }
                        }
                    });
        }

        ReportManagerAPI.debug("AppUpgradeManager", "Showing " + (mandatory ? "mandatory" : "optional") + " upgrade dialog");

        DialogManager.createDialog(builder.build());
    }

    @Override
    public AppUpgradeManager.UpgradeObject getUpgradeObject() {
        return mUpgradeObject;
    }

    /**
     * Create notification to the user when the application
     * is in background.
     */
    private void showNotification() {
        ReportManagerAPI.debug("AppUpgradeManager", "showNotification. mUpgradeObject=" + ObjectPrinter.toString(mUpgradeObject));
        Intent intent = new Intent(WmcApplication.getContext(), TabNavActivity.class);
        // Tapping the notification brings back an existing TabNavActivity instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The id is the hash of a fixed string, the same one dismissNotification cancels, so the
        // two must change together.
        BaseNotification notification = new Notification("notification_app_upgrade".hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_APP_UPGRADE,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon), getString(R.string.app_upgrade_title),
                getString(R.string.app_upgrade_title), mUpgradeObject.isMandatory() ? getString(R.string.app_upgrade_mandatory_notification) : getString(R.string.app_upgrade_optional_notification),
                -1, intent, -1);
        StatusNotificationManager.createNotification(notification);
    }

    /**
     * Get String from resources
     *
     * @param id resource value
     */
    private String getString(int id) {
        return WmcApplication.getContext().getString(id);
    }

    @Override
    public void onActivityStart() {
        if (mUpgradeObject != null) {
            // Cancels any background notification, then asks showUpdateDialog again, which shows
            // the dialog if the app now counts as foreground.
            dismissNotification();
            showUpdateDialog();
        }
    }

    /**
     * Dismisses the update notification.
     */
    private void dismissNotification() {
        StatusNotificationManager.cancelNotification("notification_app_upgrade".hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_APP_UPGRADE);
    }

    @Override
    public void onCallEstablished(Call.State state) {
        // Not needed
    }

    @Override
    public void onCallTerminated(Call call) {
        // The retry waits two seconds on the main looper; the flag is cleared at once, and
        // showUpdateDialog sets it again if another call is still active.
        if (mRunOnCallFinished) {
            // Retry notifying the user now that the call has ended
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog();
                }
            }, APP_UPGRADE_NOTIFICATION_DELAY_IN_MILLIS);
        }
        mRunOnCallFinished = false;
    }

    @Override
    public void onConfigurationUpdated(Configuration configuration, boolean isLocal) {
        String systemRequestType = ConfigurationCache.INSTANCE.getSystemRequestType();
        String systemRequestData = ConfigurationCache.INSTANCE.getSystemRequestData();
        ReportManagerAPI.debug("AppUpgradeManager", "onConfigurationUpdated. type= " + systemRequestType + "; data=" + systemRequestData);

        // Only upgrade-info requests with non-empty data are handled; unlike onSystemRequest,
        // empty cached data is ignored.
        if ("urn:wit:rcs:upgrade-info".equals(systemRequestType) && !TextUtils.isEmpty(systemRequestData)) {
            notifyAppUpdate(systemRequestData);
        }
    }

    @Override
    public void onSystemRequest(String systemType, String systemData) {
        ReportManagerAPI.debug("AppUpgradeManager", "onSystemRequest. systemType= " + systemType + "; systemData=" + systemData);

        if ("urn:wit:rcs:upgrade-info".equals(systemType)) {
            // Data is passed on even if empty, which yields a failed UpgradeObject that replaces
            // the current one and is never valid.
            notifyAppUpdate(systemData);
        }
    }

    @Override
    public void onCallStateUpdate(WmcCall wmcCall) {
        // Same deferred retry as onCallTerminated, for calls reported through the ongoing-call
        // state.
        if (mRunOnCallFinished) {
            // Retry notifying the user now that the call has ended
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUpdateDialog();
                }
            }, APP_UPGRADE_NOTIFICATION_DELAY_IN_MILLIS);
        }
        mRunOnCallFinished = false;
    }
}
