/*
 * Turns the result of a COM library initialization into a user-facing error dialog, or in one case
 * into navigation to the home screen. errorCodeDialog picks a path by the runtime type of the
 * result: a session registration error, a service manager state, or anything else. Each dialog
 * path fills a DialogParams.Builder and hands the built params to DialogManager.createDialog.
 * Every dialog built here wires the caller's callback to its Try again button. The class keeps no
 * state, and all its members are static.
 */
package com.calmetra.wmc.control;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClientsHelper;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

public class ErrorCodes {

    /**
     * Once the splash screen has been shown, a Wi-Fi manual provisioning in progress is ended
     * first; the dialog is built in every case. A null or unrecognised initResult fails both
     * instanceof checks and falls to the generic COMLib dialog.
     */
    public static void errorCodeDialog(final Context context, Object initResult, ICustomDialogAction callback) {
        // The provisioning check sits inside the splash-screen check, so a running provisioning is
        // left alone before the splash screen has been shown. Both the activity check and the
        // current-activity lookup must succeed before terminateWifiProvisioning is called.
        if (Preferences.hasSplashScreenBeenShown(context)) {
            // In we're in the middle of the a Wi-Fi manual provisioning, terminate the manual provisioning
            // to allow user to read the error message
            if (Utils.isActivityRunning(ProvisioningActivity.class) && BaseActivity.getCurrentActivity() != null) {
                BaseActivity.getCurrentActivity().terminateWifiProvisioning();
            }
        }
        // Each branch logs the result at debug level before delegating, so the log records which
        // of the three paths was taken.
        if (initResult instanceof Session.SessionRegistrationError) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ErrorCodes", "SessionRegistrationError=" + initResult);
            sessionRegistrationError(context, (Session.SessionRegistrationError) initResult, callback);
        } else if (initResult instanceof ServiceManagerData.State) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ErrorCodes", "StateError=" + initResult);
            stateInitializationError(context, (ServiceManagerData.State) initResult, callback);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ErrorCodes", "InitResult=" + initResult);
            comLibInitialization(context, callback);
        }
    }

    /**
     * Builds the generic fallback dialog. Settings, on the negative button, opens the manual login
     * settings, and Try again, on the positive button, runs the caller's callback. The Settings
     * handler starts the activity without dismissing the dialog, and the dialog is persistent.
     */
    private static void comLibInitialization(Context context, ICustomDialogAction callback) {
        // Error dialog parameters
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("COMLib initialization error")
                .title(context.getString(R.string.app_name))
                .icon(BaseActivity.getAttributeId(R.attr.applicationDialogIcon))
                .message(context.getString(R.string.error_code_initialization))
                .persistent(true)
                .addButton(context.getString(R.string.dialog_settings), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // The intent is created from the application context but started through
                        // the context passed in to errorCodeDialog.
                        context.startActivity(
                                IntentCreator.Config.
                                        openSettingsManualLogin(WmcApplication.getContext())
                        );
                    }
                })
                .addButton(context.getString(R.string.dialog_try_again), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, callback)
                .build();

        DialogManager.createDialog(params);
    }

    /**
     * Only values outside the five listed here produce a dialog. The listed ones, REG_ERROR_NONE
     * included, return with no visible effect, and the callback is never attached.
     */
    private static void sessionRegistrationError(Context context, Session.SessionRegistrationError error, ICustomDialogAction callback) {
        switch (error) {
            case REG_ERROR_NONE:
            case REG_ERROR_NETWORK:
            case REG_ERROR_CONFIGURATION:
            case REG_ERROR_SERVER:
            case REG_ERROR_DNS:
                // Don't show reg error dialogs.
                break;

            default:
                createRegistrationErrorDialog(context, error, callback);
                break;
        }
    }

    /**
     * Creates a registration error dialog
     *
     * @param error    registration error code
     * @param callback callback to be called when pressing the try again button
     */
    private static void createRegistrationErrorDialog(final Context context, Session.SessionRegistrationError error, ICustomDialogAction callback) {
        // The builder is kept unbuilt so that the set of buttons can depend on the error. The
        // message is looked up by the enum's ordinal in the error_registration array. The array
        // entries must therefore follow the enum's declaration order, and an ordinal at or past
        // the array length throws ArrayIndexOutOfBoundsException.
        final DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("Session registration error")
                .title(context.getString(R.string.error_code_registration))
                .message(context.getResources().getStringArray(R.array.error_registration)[error.ordinal()])
                .persistent(true);

        // Only need settings shortcut for network registration error
        if (error == Session.SessionRegistrationError.REG_ERROR_NETWORK) {
            params.addButton(context.getString(R.string.dialog_settings), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    // The error dialog is closed first, so it is not left on screen behind the
                    // system settings.
                    DialogManager.dismissDialog(dialog);

                    // Start settings
                    Intent startActivity = new Intent(Settings.ACTION_SETTINGS);
                    // NEW_TASK is needed when the context is not an Activity, and the Context
                    // parameter type does not guarantee that it is one.
                    startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startActivity);
                }
            });
        }

        // Try again
        params.addButton(context.getString(R.string.dialog_try_again), CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, callback);

        // Continue
        params.addButton(context.getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // Continue only closes the dialog: nothing is retried and the callback is not run.
                DialogManager.dismissDialog(dialog);
            }
        });

        // Show dialog
        DialogManager.createDialog(params.build());
    }

    /**
     * The master-switch state never shows a dialog. With a current activity and at most one joyn
     * client enabled, it navigates home without animation. With no current activity, it starts the
     * home intent from the application context. With a current activity and multiple clients
     * enabled, neither branch matches and nothing happens. Every other state goes to the dialog
     * path.
     */
    private static void stateInitializationError(Context context, ServiceManagerData.State state, ICustomDialogAction callback) {
        ReportManagerAPI.debug("ErrorCodes", "state initialization error: " + state);
        if (state == ServiceManagerData.State.STATE_DISABLED_MASTER_SWITCH) {
            ReportManagerAPI.debug("ErrorCodes", "ignoring master switch error, entering the app main screen");

            ReportManagerAPI.debug("ErrorCodes", "has multiple joyn clients: " + MultipleClientsHelper.hasMultipleJoynClientsEnabled());
            BaseActivity activity = BaseActivity.getCurrentActivity();
            if (activity != null && !MultipleClientsHelper.hasMultipleJoynClientsEnabled()) {
                activity.navigateToHomeWithNoAnimation();
            } else if (activity == null) {
                ReportManagerAPI.error("ErrorCodes", "null activity impossible to enter the app main screen using activity. Starting activity using NEW_TASK");
                WmcApplication.getContext().startActivity(IntentCreator.Base.createHomeIntent(WmcApplication.getContext()));
            }
        } else {
            handleSessionStateInitializationError(state, context, callback);
        }
    }

    /**
     * Method to get the string message error for a session state.
     *
     * @param state   Session state
     * @param context Activity context
     * @return Array containing the error title and message
     */
    private static String[] getSessionStateInitializationErrorMessage(ServiceManagerData.State state, Context context) {
        ReportManagerAPI.debug("ErrorCodes", "get session state initialization error: " + state);

        // The initialization title is the default, and it survives only for STATE_DISABLED_NETWORK
        // and the default case. The other three named states replace it. For example,
        // STATE_DISABLED_NETWORK before the wizard has been shown yields the initialization title
        // with the contact-vendor message.
        String errorTitle = context.getString(R.string.error_code_initialization_title);
        String errorMessage;
        switch (state) {
            case STATE_NOT_INITIALIZED:
                errorTitle = context.getString(R.string.dialog_error);
                errorMessage = context.getString(R.string.error_code_not_initialized);
                break;
            case STATE_DISABLED_TEMPORARILY:
                errorTitle = context.getString(R.string.error_title_disabled_temporarily);
                errorMessage = context.getString(R.string.error_code_disabled_temporarily);
                break;
            case STATE_DISABLED_PERMANENTLY:
                errorTitle = context.getString(R.string.error_title_disabled_permanently);
                errorMessage = context.getString(R.string.error_code_disabled_permanently);
                break;
            case STATE_DISABLED_NETWORK:
                if (!Preferences.hasWizardBeenShown(context)) { // Wizard was not completed
                    errorMessage = context.getString(R.string.error_code_contact_vendor);
                } else {
                    errorMessage = context.getString(R.string.error_code_no_connection);
                }
                break;
            // Any other state gets the same message as STATE_NOT_INITIALIZED, but it keeps the
            // initialization title rather than the generic error title.
            default:
                errorMessage = context.getString(R.string.error_code_not_initialized);
                break;
        }
        // Index 0 holds the title and index 1 the message, the layout that
        // handleSessionStateInitializationError reads back.
        return new String[]{errorTitle, errorMessage};
    }

    /**
     * Method to handle a session state initialization error.
     *
     * @param state    Session State
     * @param context  Activity context
     * @param callback Custom dialog callback
     */
    private static void handleSessionStateInitializationError(ServiceManagerData.State state, Context context, ICustomDialogAction callback) {
        ReportManagerAPI.debug("ErrorCodes", "start handle session state initialization error: " + state);
        String[] errors = getSessionStateInitializationErrorMessage(state, context);

        String errorTitle = errors[0];
        String errorMessage = errors[1];

        // Try again runs the caller's callback on the neutral button. OK, added next as the
        // positive button, skips the retry and sends the user home.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("COMLib state changed error")
                .title(errorTitle)
                .message(errorMessage)
                .persistent(true)
                .addButton(context.getString(R.string.dialog_try_again), CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, callback);

        // Warn the user and show the home page
        builder.addButton(context.getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // Dismiss the registration provisioning dialog
                DialogManager.dismissDialog("Register provisioning");
                if (BaseActivity.getCurrentActivity() != null) {
                    BaseActivity.getCurrentActivity().navigateToHome();
                }
                // This dialog is dismissed last, after the provisioning dialog is closed and
                // navigation is requested. With no current activity, both dismissals still happen.
                DialogManager.dismissDialog(dialog);
            }
        });

        // Lets show the dialog!
        DialogManager.createDialog(builder.build());
    }
}
