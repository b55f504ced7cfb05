package com.calmetra.wmc.login.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Abstract class that represents a login fragment
 */
public abstract class BaseLoginFragment extends BaseFragment implements SessionAPI.EventRegistrationCallback {

    /**
     * A localization code that might be added as a prefix of the username from the edit texts
     */
    private String mCountryCode;

    /**
     * Defines the mode (manual/template) that the configuration is loaded
     */
    private LoginActivity.LoginMode mLoginMode = LoginActivity.LoginMode.MANUAL;

    /**
     * Boolean that represents if the sign in button was pressed
     */
    protected boolean mSignInPressed;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getView() == null) {
            // Fragment is in the middle of creation or its parent activity is being destroyed
            return;
        }
        mSignInPressed = false;

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Login", "internationalize_phone_number")) {
            // If the module argument is enabled we can prefix any username with a country code
            mCountryCode = "39";
        }
        mLoginMode = LoginActivity.LoginMode.fromString(ModuleManager.getInstance()
                .getStringArgument("Login", "login_mode"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribe the session event registration
        SessionAPI.subscribeRegistrationEvent(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribe the session event registration
        SessionAPI.unsubscribeRegistrationEvent(this);
    }

    @Override
    public void onEventRegistration(Session.SessionState sessionState, Session.SessionRegistrationError sessionRegistrationError, int reasonCause) {
        ReportManagerAPI.debug(TAG, "SessionState=" + sessionState + "; sessionRegistrationError="
                + sessionRegistrationError + "; reasonCause=" + reasonCause);

        if (!mSignInPressed) {
            // Sign in button was not pressed
            return;
        }
        if (getActivity() == null || !isAdded()) {
            // Fragment is in the middle of creation, or not added to his parent activity, or its parent activity is being destroyed
            return;
        }

        switch (sessionState) {
            case REG_STATE_REGISTERED:
                ReportManagerAPI.debug(TAG, "COMLib initialized: " + sessionState);
                if (mLoginMode == LoginActivity.LoginMode.TEMPLATE) {
                    Preferences.setLastConfigSuccessful(true);
                }

                String message = getString(R.string.login_server_authentication_succeed);
                showMessageInToast(message);

                dismissRegisterDialog();
                startActivity(IntentCreator.Base.createHomeIntent(getActivity()));
                DialogManager.dismissDialog("COMLib initialization error");
                getActivity().finish();
                break;
            default:
                // Check if there was an error on the initialization of COMLib
                if (mLoginMode == LoginActivity.LoginMode.TEMPLATE) {
                    Preferences.setLastConfigSuccessful(false);
                }
                handleSessionRegistrationError(sessionRegistrationError, reasonCause);
                break;
        }
    }

    /* Class methods */

    /**
     * Handle the session registration error and shows the error message localized.
     *
     * @param sessionError Error code
     * @param errorReason error reason, used for CREDENTIALS errors
     */
    private void handleSessionRegistrationError(Session.SessionRegistrationError sessionError,
                                                int errorReason) {
        ReportManagerAPI.debug(TAG, "sessionError=" + sessionError);
        String[] errorMessages = getResources().getStringArray(R.array.error_codes);
        switch (sessionError) {
            case REG_ERROR_CREDENTIALS:

                String reason = getErrorCredentialsString(errorReason);
                showMessageInToast(reason);
                dismissRegisterDialog();
                ConfigUtils.removeConfigFile(getActivity());
                break;

            case REG_ERROR_DNS:
                showMessageInToast(errorMessages[6]);
                dismissRegisterDialog();
                // Remove the last configuration file
                ConfigUtils.removeConfigFile(getActivity());
                break;

            case REG_ERROR_NETWORK:
                showMessageInToast(errorMessages[3]);
                dismissRegisterDialog();
                // Remove the last configuration file
                ConfigUtils.removeConfigFile(getActivity());
                break;

            case REG_ERROR_SERVER:
                showMessageInToast(errorMessages[4]);
                dismissRegisterDialog();
                // Remove the last configuration file
                ConfigUtils.removeConfigFile(getActivity());
                break;

            case REG_ERROR_FEATURE_CHANGED:
            case REG_ERROR_NONE:
            case REG_ERROR_PENDING_UNREGISTER:
            case REG_ERROR_OTHER:
            case REG_ERROR_CONFIGURATION:
                // Ignored
                break;

            case REG_ERROR_ALREADY_REGISTERING:
                // Ignored
                break;

            default:
                showMessageInToast(errorMessages[11]);
                dismissRegisterDialog();
                // Remove the last configuration file
                ConfigUtils.removeConfigFile(getActivity());
        }
    }

    /**
     * Returns an error message for a error code between -3 and 7 from the errors_credentials
     * from the resource file
     *
     * @param errorReason Receives the error code
     * @return String representing the error message
     */
    private String getErrorCredentialsString(int errorReason) {
        switch (errorReason) {
            case -3: // REG_ERROR_CREDENTIALS_PASSWORD_NOT_VALID
                return getString(R.string.error_code_credentials_password_is_not_valid);
            case -2: // REG_ERROR_CREDENTIALS_MAX_SIMULTANEOUS_LOGINS
                return getString(R.string.error_code_credentials_max_simultaneous_logins_reached);
            case -1: // REG_ERROR_CREDENTIALS_SERVER_INTERNAL_ERROR
                return getString(R.string.error_code_credentials_server_internal_error);
            case 0:
                return getString(R.string.error_code_credentials_undefined_error);
            case 1: // REG_ERROR_CREDENTIALS_SUBSCRIBER_NOT_FOUND
                return getString(R.string.error_code_credentials_subscriver_not_found);
            case 2: // REG_ERROR_CREDENTIALS_SUBSCRIBER_NOT_AT_HOME
                return getString(R.string.error_code_credentials_subscriver_not_at_home);
            case 3: // REG_ERROR_CREDENTIALS_SERVICE_UNAVAILABLE,
                return getString(R.string.error_code_credentials_service_unavailable);
            case 4: // REG_ERROR_CREDENTIALS_SERVICE_SUSPENDED
                return getString(R.string.error_code_credentials_service_suspended);
            case 5: // REG_ERROR_CREDENTIALS_SERVICE_NOT_ACTIVE
                return getString(R.string.error_code_credentials_service_not_active);
            case 6: // REG_ERROR_CREDENTIALS_SERVICE_ERROR
                return getString(R.string.error_code_credentials_service_error);
            case 7: // REG_ERROR_CREDENTIALS_SUBSCRIBER_NOT_AUTHENTICATED
                return getString(R.string.error_code_credentials_subscriver_not_authenticated);
            default:
                break;
        }
        return getString(R.string.error_code_credentials_undefined_error);
    }

    /**
     * Dismisses the registering dialog if there is one shown on screen
     */
    protected void dismissRegisterDialog() {
        DialogManager.dismissDialog("Register provisioning");
    }

    /**
     * Shows a toast with given message
     *
     * @param message Message to be displayed
     */
    protected void showMessageInToast(final String message) {
        if (getActivity() == null || !isAdded()) {
            // Fragment is in the middle of creation, or not added to his parent activity, or its parent activity is being destroyed
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Show a dialog that indicates the registration is being made
     */
    protected void showRegisterDialog() {

        DialogParams dialogParams = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Register provisioning")
                .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
                .componentMessage(getString(R.string.dialog_registering))
                .persistent(true)
                .build();

        DialogManager.createDialog(dialogParams);
    }

    /**
     * Updates a config XML file with the received string values
     *
     * @param data The entire XML file that represents the configurations
     * @return a String value representing the file's path
     * @throws IOException
     */
    protected String updateConfigXML(String data) throws IOException {
        // Create the new xml file
        String path = ConfigUtils.getConfigPath(getActivity());
        FileWriter out = new FileWriter(path);
        out.write(data);
        out.flush();
        out.close();
        return path;
    }

    /**
     * Method that post-process the username to add any country code/prefix if needed.
     *
     * @param username The username to be used for Sign in
     * @return the formatted username or the inserted username if the country code needs to be left empty
     */
    protected String processCountryCodeUsername(String username) {
        if (!TextUtils.isEmpty(mCountryCode) && !username.startsWith("+")) {
            if (username.startsWith("00")) {
                username = "+" + username.substring(2);
            } else {
                username = "+" + mCountryCode + username;
            }
        }
        return username;
    }

}
