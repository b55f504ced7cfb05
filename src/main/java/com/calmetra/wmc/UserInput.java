/*
 * Implements the library's user-input interface by turning each request into a dialog, built with
 * DialogParams.Builder and shown through DialogManager, or, for MSISDN and OTP requests, into a
 * status notification plus a start of wifi provisioning in the current activity. Each request
 * brings a callback, and the button handlers, anonymous ICustomDialogAction objects, report the
 * user's choice back to it and dismiss the dialog. The terms, MSISDN and OTP callbacks are also
 * kept in static fields, so other screens can fetch them later through the static getters and
 * clear them with the reset methods. Dialogs are tracked by fixed id strings, and the cancel
 * methods for dialog-based requests dismiss by the same id the matching request method set.
 */
package com.calmetra.wmc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceProvider;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomLoginACSDialog;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.RegisterNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of Client application's user input interface.
 */
public class UserInput extends UserInputInterface {

    /**
     * MSISDN callback
     */
    private static MSISDNCallback sMSISDNCallback;

    /**
     * OTP callback
     */
    private static OTPCallback sOTPCallback;

    /**
     * Terms and conditions callback
     */
    private static TermsCallback sTermsCallback;

    /**
     * Flag that indicates the MSISDN is a retry
     */
    private static boolean sIsRetry = false;

    /**
     * A null callback ends the request with only a log line and no dialog. Otherwise the callback
     * is stored statically, and the accept and reject handlers complete it through acceptTerms or
     * rejectTerms.
     */
    @Override
    public void showTerms(TermsCallback callback, String title, String message, boolean showAcceptButton, boolean showRejectButton, int eulaTimeout) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "Accept terms dialog");
        if (callback == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "Ignoring show terms request. Callback is null");
            return;
        }

        // The button handlers read this static field instead of capturing the parameter, so a
        // later showTerms call changes which callback an already open terms dialog will answer.
        sTermsCallback = callback;

        // The builder stays unbuilt here so buttons can be added depending on the flags; with both
        // flags false the dialog is created with no buttons at all.
        DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_TERMS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Accept Terms and Conditions")
                .title(title)
                .message(message)
                .viewType(DialogParams.ViewType.NONE)
                .persistent(true)
                .setFitScreenDialog(true);

        if (showAcceptButton) {
            params.addButton(WmcApplication.getContext().getString(R.string.dialog_accept), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    // Acceptance is saved in preferences before the callback is told, so the
                    // stored flag is set even when no callback is pending any more.
                    Preferences.setTermsAndConditionsAccepted(true);
                    acceptTerms();

                    if (BaseActivity.getCurrentActivity() != null) {
                        // The dialog is dismissed only outside ProvisioningActivity; inside that
                        // activity it is left as is, while wifi provisioning is still terminated
                        // below.
                        if (!(BaseActivity.getCurrentActivity() instanceof ProvisioningActivity)) {
                            DialogManager.dismissDialog(dialogFragment);
                        }

                        // This runs for any current activity, including ProvisioningActivity; with
                        // no current activity only the preference and the callback are handled.
                        BaseActivity.getCurrentActivity().terminateWifiProvisioning();
                    }
                }
            });
        }
        if (showRejectButton) {
            params.addButton(WmcApplication.getContext().getString(R.string.dialog_reject), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

                @Override
                public void onSelection(DialogFragment dialogFragment) {
                    // The callback hears the rejection first; then the current activity and its
                    // service are terminated. With no current activity only the callback runs.
                    rejectTerms();

                    BaseActivity currentActivity = BaseActivity.getCurrentActivity();
                    if (currentActivity != null) {
                        if (!(currentActivity instanceof ProvisioningActivity)) {
                            DialogManager.dismissDialog(dialogFragment);
                        }
                        currentActivity.terminateActivity();
                        currentActivity.terminateActivityService();
                    }
                }
            });
        }

        // After the terms dialog is queued, a dialog with id "Register provisioning" is dismissed.
        DialogManager.createDialog(params.build());
        DialogManager.dismissDialog("Register provisioning");
    }

    /**
     * Accept terms and conditions
     */
    private void acceptTerms() {
        // The null check plus clearing the field make the callback fire at most once; a second
        // tap, or a tap after rejectTerms, does nothing.
        if (sTermsCallback != null) {
            sTermsCallback.doTermsCallback(true);
            sTermsCallback = null;
        }
    }

    /**
     * Reject terms and conditions
     */
    private void rejectTerms() {
        // Mirrors acceptTerms with false, sharing the same field, so whichever of the two runs
        // first consumes the callback.
        if (sTermsCallback != null) {
            sTermsCallback.doTermsCallback(false);
            sTermsCallback = null;
        }
    }

    /**
     * Shows a persistent, one-button acknowledgement dialog with a number input view; the OK
     * button only dismisses it and nothing is reported back.
     */
    @Override
    public void endUserAck(String dialogId, String title, String message, String okButton, boolean showInputNumber) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "End user ack dialog");
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("End User Ack")
                .title(title)
                .icon(BaseActivity.getAttributeId(R.attr.applicationDialogIcon))
                .message(message)
                .viewType(DialogParams.ViewType.INPUT_NUMBER)
                .persistent(true)
                .addButton(okButton, CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // Dismiss dialog
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .build();

        DialogManager.createDialog(params);
    }

    /**
     * Same as endUserAck but without an input view; the single button only dismisses the dialog.
     */
    @Override
    public void endUserNotification(String dialogId, String title, String message, String okButton) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "End user notification dialog");
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("End User Notification")
                .title(title)
                .icon(BaseActivity.getAttributeId(R.attr.applicationDialogIcon))
                .message(message)
                .persistent(true)
                .addButton(okButton, CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // Dismiss dialog
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .build();

        DialogManager.createDialog(params);
    }

    /**
     * A null callback is ignored after a log line. With requirePincode the user first sees an
     * authentication dialog whose continue action collects a PIN and then opens the accept/reject
     * dialog carrying it; otherwise that dialog opens at once.
     */
    @Override
    public void endUserRequest(final EndUserRequestCallback callback, final String title, final String message, final String acceptButton, final String rejectButton, boolean requirePincode, int pincodeTimeout) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "End user request dialog");
        if (callback == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "Ignoring end user request. Callback is null");
            return;
        }
        DialogParams params;
        if (requirePincode) {
            params = authenticationDialog(WmcApplication.getContext().getString(R.string.dialog_otp_title),
                    WmcApplication.getContext().getString(R.string.dialog_otp_message),
                    createEndUserRequestDialogAction(WmcApplication.getContext(), callback, title, message, acceptButton, rejectButton));
        } else {
            // Without a PIN step the empty string is passed, so the callback receives "" rather
            // than null as its PIN.
            params = endUserRequestDialog(callback, title, message, acceptButton, rejectButton, "");
        }
        DialogManager.createDialog(params);
    }

    /**
     * Captures all request arguments so that, once a PIN is entered, the same accept/reject dialog
     * can be built with that PIN.
     */
    private ICustomDialogAction createEndUserRequestDialogAction(final Context context, final EndUserRequestCallback callback, final String title, final String message, final String acceptButton, final String rejectButton) {
        return new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialogFragment) {
                // Reads the text typed into the authentication dialog.
                String pin = ((CustomButtonDialog) dialogFragment).getEditTextValue();

                // TextUtils.isEmpty treats both null and "" as empty; in that case only a warning
                // toast is shown and the dialog stays open so the user can try again.
                if (!TextUtils.isEmpty(pin)) {
                    // Dismiss dialog
                    DialogManager.dismissDialog(dialogFragment);
                    // The authentication dialog is dismissed before the accept/reject dialog is
                    // created, so the two are never queued together.
                    DialogManager.createDialog(endUserRequestDialog(callback, title, message, acceptButton, rejectButton, pin));
                } else {
                    Toast.makeText(WmcApplication.getContext(),
                            context.getString(R.string.dialog_otp_warn),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Both buttons pass the same PIN to the callback and differ only in the boolean; for example,
     * with PIN "1234" accept sends (true, "1234") and reject sends (false, "1234").
     */
    private DialogParams endUserRequestDialog(final EndUserRequestCallback callback, final String title, final String message, final String acceptButton, String rejectButton, final String pin) {
        return new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("End User Request")
                .title(title)
                .icon(BaseActivity.getAttributeId(R.attr.applicationDialogIcon))
                .message(message)
                .persistent(true)
                .addButton(acceptButton, CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // Dismiss dialog
                        DialogManager.dismissDialog(dialogFragment);
                        // The dialog is dismissed before the callback runs, so any dialog the
                        // callback opens is not followed by this dismissal.
                        callback.doEndUserRequestCallback(true, pin);
                    }
                })
                .addButton(rejectButton, CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // Dismiss dialog
                        DialogManager.dismissDialog(dialogFragment);
                        callback.doEndUserRequestCallback(false, pin);
                    }
                })
                .build();
    }

    /**
     * Shows the high-priority login dialog listing service providers; the continue button hands
     * the entered MSISDN and selected provider to the callback.
     */
    @Override
    public void requestPrimaryIdentity(final PrimaryIdentityCallback callback, List<ServiceProvider> providers, PrimaryIdentityRequestType primaryIdentityRequestType) {
        if (callback == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "Ignoring RequestPrimaryIdentity request. Callback is null");
            return;
        }

        // A "COMLib state changed error" dialog is dismissed first, but only when some dialog is
        // visible and that error dialog is in the queue.
        if (DialogManager.isAnyDialogVisible() && DialogManager.isDialogInQueue("COMLib state changed error")) {
            DialogManager.dismissDialog("COMLib state changed error");
        }

        List<ServiceProvider> uniqueServiceProviders = new ArrayList<>();

        // Keep only the first provider of each run of providers sharing a country
        String lastCountryName = null;
        // Only adjacent providers with the same country collapse: [IT-a, IT-b, FR-c, IT-d] gives
        // [IT-a, FR-c, IT-d]. Since lastCountryName starts as null, the first provider is kept.
        for (ServiceProvider provider : providers) {
            if (!provider.getCountryName().equals(lastCountryName)) {
                uniqueServiceProviders.add(provider);
                lastCountryName = provider.getCountryName();
            }
        }

        // PRIORITY_HIGH, against PRIORITY_LOW for the terms and end-user dialogs, ranks this login
        // dialog above them in DialogManager.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LOGIN_ACS, DialogParams.PriorityLevel.PRIORITY_HIGH)
                .dialogId("Request Primary Identity")
                .setListProviders(uniqueServiceProviders)
                .persistent(true)
                .setFitScreenDialog(true)
                .viewType(DialogParams.ViewType.NONE)
                .addButton(WmcApplication.getContext().getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        String msisdn = ((CustomLoginACSDialog) dialogFragment).getMsisdn();
                        ServiceProvider selectedServiceProvider = ((CustomLoginACSDialog) dialogFragment).getSelectedServiceProvider();

                        // A null or empty MSISDN keeps the dialog open with a toast; otherwise the
                        // dialog is dismissed and the callback is told the identity is of type
                        // MSISDN.
                        if (msisdn != null && msisdn.length() > 0) {
                            // Dismiss dialog
                            DialogManager.dismissDialog(dialogFragment);
                            callback.doPrimaryIdentityCallback(true, PrimaryIdentityType.MSISDN, msisdn, selectedServiceProvider);
                        } else {
                            // The toast uses the current activity as its context, unlike the PIN
                            // warning, which uses the application context.
                            Toast.makeText(BaseActivity.getCurrentActivity(), WmcApplication.getContext().getString(R.string.dialog_msisdn_warn), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).build();

        DialogManager.createDialog(params);
    }

    /**
     * No dialog is shown here: the callback and retry flag are stored for the provisioning screen
     * to read through getMSISDNCallback and isMSISDNRetry, and a notification leads back to that
     * screen.
     */
    @Override
    public void requestMSISDN(MSISDNCallback callback, MSISDNRequestType msisdnRequestType) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "requestMSISDN | msisdnRequestType=" + msisdnRequestType);
        if (callback == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "Ignoring requestMSISDN request. Callback is null");
            return;
        }

        sMSISDNCallback = callback;
        // Only the RETRY type sets the flag, and every other type resets it to false, so it always
        // reflects the most recent request.
        sIsRetry = (msisdnRequestType == MSISDNRequestType.RETRY);

        if (Utils.isApplicationShown() && BaseActivity.getCurrentActivity() != null) {
            // Wifi provisioning starts only while the application is shown and an activity is
            // current.
            BaseActivity.getCurrentActivity().startWifiProvisioning(1001);
        }

        // The notification is posted whether or not the application is shown; its intent opens the
        // MSISDN provisioning screen with the same retry flag.
        addProvisioningOnGoingNotification(WmcApplication.getContext().getString(R.string.provisioning_joyn_phone_text),
                IntentCreator.Login.openProvisioningMsisdn(WmcApplication.getContext(), sIsRetry));
    }

    /**
     * Works like requestMSISDN without a retry flag: stores the callback for getOTPCallback,
     * starts wifi provisioning when the application is shown, and posts a notification that opens
     * the OTP screen.
     */
    @Override
    public void requestOTP(OTPCallback callback) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "Request OTP dialog");
        if (callback == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "Ignoring requestOTP request. Callback is null");
            return;
        }
        sOTPCallback = callback;
        if (Utils.isApplicationShown() && BaseActivity.getCurrentActivity() != null) {
            BaseActivity.getCurrentActivity().startWifiProvisioning(1002);
        }

        Intent intent = IntentCreator.Login.openProvisioningOtp(WmcApplication.getContext());

        addProvisioningOnGoingNotification(WmcApplication.getContext().getString(R.string.provisioning_joyn_password_text), intent);
    }

    /**
     * NOTIFICATION_REGISTER_ID serves as both the numeric id, via its ordinal, and the id type;
     * cancelRequestMSISDN and cancelRequestOTP pass the same pair to cancelNotification to remove
     * it.
     */
    private void addProvisioningOnGoingNotification(String message, Intent intent) {
        BaseNotification notification = new RegisterNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
                BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID, BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                WmcApplication.getContext().getString(R.string.notification_ticker_joyn_register), WmcApplication.getContext().getString(R.string.dialog_registering),
                message, intent);

        // Sound and vibration are used only when the application is not shown; while it is in the
        // foreground the notification is muted.
        StatusNotificationManager.StatusNotificationType type = !Utils.isApplicationShown() ? StatusNotificationManager.StatusNotificationType.PLAY_SOUND_AND_VIBRATE : StatusNotificationManager.StatusNotificationType.MUTE;
        StatusNotificationManager.createNotification(notification, type, false);
    }

    /**
     * Asks whether to allow access while roaming. The checkbox lets the user store the answer as
     * the roaming access setting, and either button answers the callback.
     */
    @Override
    public void requestRoamingAccess(final RoamingAccessCallback roamingAccessCallback) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "Request roaming access");

        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("Roaming confirmation")
                .title(WmcApplication.getContext().getString(R.string.dialog_roaming_check_title))
                .icon(BaseActivity.getAttributeId(R.attr.applicationDialogIcon))
                .message(WmcApplication.getContext().getString(R.string.dialog_roaming_check_message))
                .componentMessage(WmcApplication.getContext().getString(R.string.chat_make_as_default))
                .viewType(DialogParams.ViewType.CHECKBOX)
                .persistent(true)
                .addButton(WmcApplication.getContext().getString(R.string.dialog_roaming_check_off), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {

                        // When the box is ticked the refusal is saved as ROAMING_ACCESS_DENY; when
                        // unticked only this request is answered and the stored setting is left
                        // unchanged.
                        boolean isChecked = ((CustomButtonDialog) dialogFragment).getSelectedValue();

                        if (isChecked) {
                            Preferences.setRoamingAccessType(AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_DENY);
                        }

                        // Here the callback runs before the dismissal, unlike the end-user request
                        // buttons.
                        roamingAccessCallback.doRoamingAccessCallback(false);

                        // Dismiss dialog
                        DialogManager.dismissDialog(dialogFragment);
                    }
                }).addButton(WmcApplication.getContext().getString(R.string.dialog_roaming_check_on), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialogFragment) {
                        // The allow button mirrors the deny button, saving ROAMING_ACCESS_ALLOW
                        // only when the box is ticked.
                        boolean isChecked = ((CustomButtonDialog) dialogFragment).getSelectedValue();

                        if (isChecked) {
                            Preferences.setRoamingAccessType(AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_ALLOW);
                        }

                        roamingAccessCallback.doRoamingAccessCallback(true);

                        // Dismiss dialog
                        DialogManager.dismissDialog(dialogFragment);
                    }
                })
                .build();

        // An earlier dialog with the same id is dismissed before the new one is created, so a
        // repeated request replaces it.
        DialogManager.dismissDialog("Roaming confirmation");
        DialogManager.createDialog(params);
    }

    /**
     * Dismisses the SIM swap dialog by its id before handing over to the superclass.
     */
    @Override
    public void cancelRequestSIMCardSwap() {
        DialogManager.dismissDialog("New SIM card");
        super.cancelRequestSIMCardSwap();
    }

    /**
     * Offers to activate the new SIM's number or keep the existing one; each button dismisses the
     * dialog first and then tells the callback true or false.
     */
    @Override
    public void requestSIMCardSwap(final SIMCardSwapCallback simCardSwapCallback) {
        DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_HIGH)
                .dialogId("New SIM card")
                .title(WmcApplication.getContext().getString(R.string.dialog_title_new_sim_card))
                .message(WmcApplication.getContext().getString(R.string.dialog_message_activate_new_number))
                .persistent(true)
                .addButton(WmcApplication.getContext().getString(R.string.dialog_activate),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                // Dismiss dialog
                                DialogManager.dismissDialog(dialogFragment);
                                simCardSwapCallback.doSIMCardSwapCallback(true);
                            }
                        })
                .addButton(WmcApplication.getContext().getString(R.string.dialog_keep_existing),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialogFragment) {
                                // Dismiss dialog
                                DialogManager.dismissDialog(dialogFragment);
                                simCardSwapCallback.doSIMCardSwapCallback(false);
                            }
                        });
        DialogManager.createDialog(params.build());
    }

    /**
     * Dismisses by the same id that requestRoamingAccess uses; no callback is invoked.
     */
    @Override
    public void cancelRequestRoamingAccess() {
        DialogManager.dismissDialog("Roaming confirmation");
    }

    /**
     * Create password authentication dialog
     *
     * @param title Dialog's title
     * @param message Dialog's message
     * @param action Action of the continue button
     * @return Dialog params
     */
    private DialogParams authenticationDialog(String title, String message, ICustomDialogAction action) {
        // The dialog has only a continue button, so the persistent dialog ends only through the
        // given action, for example once a non-empty PIN is entered.
        return new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Authentication")
                .title(title)
                .icon(BaseActivity.getAttributeId(R.attr.applicationDialogIcon))
                .message(message)
                .persistent(true)
                .addButton(WmcApplication.getContext().getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, action)
                .build();
    }

    /**
     * Undoes the side effects of requestMSISDN by ending wifi provisioning, when an activity is
     * current, and removing the register notification; the stored callback stays set until
     * resetMSISDNCallback is called.
     */
    @Override
    public void cancelRequestMSISDN() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "User Input | cancelRequestMSISDN");
        if (BaseActivity.getCurrentActivity() != null) {
            BaseActivity.getCurrentActivity().terminateWifiProvisioning();
        }

        StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
    }

    /**
     * Same as cancelRequestMSISDN for the OTP request; the stored OTP callback stays set until
     * resetOTPCallback is called.
     */
    @Override
    public void cancelRequestOTP() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "User Input | cancelRequestOTP");
        if (BaseActivity.getCurrentActivity() != null) {
            BaseActivity.getCurrentActivity().terminateWifiProvisioning();
        }

        StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
    }

    /**
     * Dismisses by the id set in requestPrimaryIdentity; the callback is not invoked.
     */
    @Override
    public void cancelRequestPrimaryIdentity() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "User Input | cancelRequestPrimaryIdentity");
        // Dismiss the request primary identity dialog
        DialogManager.dismissDialog("Request Primary Identity");
    }

    /**
     * Dismisses the terms dialog by its id; sTermsCallback is left as stored.
     */
    @Override
    public void cancelShowTerms() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, UserInput.class.getSimpleName(), "User Input | cancelShowTerms");
        // Dismiss the accept terms and conditions dialog
        DialogManager.dismissDialog("Accept Terms and Conditions");
    }

    /**
     * Get MSISDN callback
     *
     * @return MSISDN callback
     */
    public static MSISDNCallback getMSISDNCallback() {
        // Returns the callback stored by the latest requestMSISDN, or null before any request or
        // after resetMSISDNCallback.
        return sMSISDNCallback;
    }

    /**
     * Get the flag that indicates the MSISDN is a retry
     *
     * @return {true} if MSISDN is a retry, {false} otherwise
     */
    public static boolean isMSISDNRetry() {
        // False until the first requestMSISDN; afterwards true only if that latest request had
        // type RETRY.
        return sIsRetry;
    }

    /**
     * Get OTP callback
     *
     * @return OTP callback or {null} if it doesn't exists
     */
    public static OTPCallback getOTPCallback() {
        // Null before any requestOTP or after resetOTPCallback.
        return sOTPCallback;
    }

    /**
     * Clears only the callback; sIsRetry keeps its value until the next requestMSISDN.
     */
    public static void resetMSISDNCallback() {
        sMSISDNCallback = null;
    }

    /**
     * Clears the stored OTP callback, so getOTPCallback returns null until the next requestOTP.
     */
    public static void resetOTPCallback() {
        sOTPCallback = null;
    }
}
