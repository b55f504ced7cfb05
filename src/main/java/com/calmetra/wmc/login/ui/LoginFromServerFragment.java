/*
 * Sends the typed username and password, with the configured server URL, to LoginManager and
 * handles the outcome through the ILoginStateListener callbacks. Before the request, login stores
 * the credentials in the inherited mLastUsername and mLastPassword fields. On success, the server
 * response is written as a new config file that ControlManager reloads. On failure, the "Register
 * provisioning" dialog is dismissed and a toast message is chosen from the response code.
 */
package com.calmetra.wmc.login.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.login.LoginManager;
import com.calmetra.wmc.login.cb.ILoginStateListener;
import com.calmetra.wmc.modules.ModuleManager;

import it.fastweb.tryllo.R;

import java.io.IOException;

public class LoginFromServerFragment extends BaseLoginFormFragment implements ILoginStateListener {

    public static LoginFromServerFragment newInstance() {
        return new LoginFromServerFragment();
    }

    public LoginFromServerFragment() {
        TAG = "LoginFromServerFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setUIComponents needs both a host activity and an inflated view, so it is skipped when
        // either is missing.
        if (getActivity() != null && getView() != null) {
            setUIComponents();
        }
    }

    @Override
    protected void login() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                "Creating request to communicate with the server");

        mLastUsername = getUsername();
        mLastPassword = getPassword();

        // Both fields must be non-empty. Otherwise no request is made, the register dialog is
        // closed and the third entry of registration_error_codes is shown, so that array needs at
        // least three items.
        if (!TextUtils.isEmpty(mLastUsername) && !TextUtils.isEmpty(mLastPassword)) {
            String serverUrl = ModuleManager.getInstance().getStringArgument("Login", "config_server_url");
            // Because this fragment is passed as the listener, the result arrives later in
            // onLoginSucceeded or onLoginFailed rather than as a return value.
            LoginManager.getInstance().login(getActivity(), this, serverUrl, mLastUsername, mLastPassword);
        } else {
            String errorCodes[] = getResources().getStringArray(R.array.registration_error_codes);
            dismissRegisterDialog();
            showMessageInToast(errorCodes[2]);
        }
    }

    @Override
    public void onLoginSucceeded(final String response) {
        try {
            // Credentials are saved before the config update, so they stay saved even if writing
            // or reloading the config throws; this method dismisses the progress dialog only on
            // IOException.
            saveCredentials();
            String newConfigFilePath = updateConfigXML(response);
            ControlManager.getInstance().reloadLocalConfig(newConfigFilePath);
        } catch (IOException ex) {
            DialogManager.dismissDialog("Register provisioning");
            ReportManagerAPI.error(TAG, "Error handling response: " + ex.getMessage());
        }
    }

    @Override
    public void onLoginFailed(final int responseCode, String response) {
        // notify that an error occurred
        // in any case of error, allow the user to try again
        DialogManager.dismissDialog("Register provisioning");

        // Example: 417 shows the maximum-attempts message, 404 falls through to the generic
        // message, and -1 shows the same credentials message as 401 and 403.
        switch (responseCode) {
            case -1: {
                showMessageInToast(getString(R.string.login_credentials_error));
                break;
            }

            case 401:
            case 403: {
                // invalid request due to wrong credentials
                showMessageInToast(getString(R.string.login_credentials_error));
                break;
            }

            case 417: {
                // maximum number of attempts to retrieve a temporary password has been exceeded
                showMessageInToast(getString(R.string.login_password_maximum_attempts_exceeded));
                break;
            }

            case 500: {
                // server is down
                showMessageInToast(getString(R.string.login_server_down));
                break;
            }

            default: {
                // for any other error code; show something generic
                showMessageInToast(getString(R.string.login_unable_to_authenticate));
                break;
            }
        }
    }
}
