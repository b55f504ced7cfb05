/*
 * Decides where a user goes after launch: it stays put, shows a retry dialog, opens an MSISDN or
 * OTP provisioning screen, or opens the home screen. onCreate does one-time first-run setup and
 * may delete the config file. onResume subscribes to service state changes and runs
 * checkRedirection, and onPause unsubscribes. Later state callbacks and login callbacks can also
 * end the splash, either through redirectActivity or by opening a provisioning screen. The login
 * mode, read once in the constructor, controls whether login is forced.
 */
package com.calmetra.wmc;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.dortatra.wcl.InitConfiguration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.login.cb.ILoginStateListener;
import com.calmetra.wmc.login.ui.LoginActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClientsHelper;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Splash screen shown when the application is opened; redirects to login/provisioning or to the home screen
 */
public class SplashScreenActivity extends BaseActivity implements ServiceManagerAPI.StateChangedEventCallback,
        ILoginStateListener {

    /**
     * Read from the "Login" module argument "login_mode" when the activity is built. It decides
     * whether the config file is removed in onCreate and whether login is mandatory in
     * checkRedirection.
     */
    private LoginActivity.LoginMode mLoginMode;

    /**
     * The mode is resolved here rather than in onCreate, so it is fixed for the activity's
     * lifetime, and TAG is set before any logging.
     */
    public SplashScreenActivity() {
        // Load TAG prefix
        TAG = "SplashScreenActivity";
        // Retrieve current login mode
        mLoginMode = LoginActivity.LoginMode.fromString(ModuleManager.getInstance().getStringArgument("Login", "login_mode"));
        ReportManagerAPI.debug(TAG, "Login mode: " + mLoginMode);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        if (DeviceUtils.isTablet()) {
        }

        ReportManagerAPI.debug(TAG, "onCreate. isFirstRun=" + Preferences.isFirstRun());

        // The first-run flag is cleared at once, so this block runs only on the very first launch,
        // even if a later step fails.
        if (Preferences.isFirstRun()) {
            Preferences.setFirstRun(false);

            ReportManagerAPI.debug(TAG,
                    "has multiple joyn clients enabled: " + MultipleClientsHelper.hasMultipleJoynClientsEnabled());

            // master switch is enabled only if there are no multiple joyn clients
            Preferences.setMasterSwitchEnabled(!MultipleClientsHelper.hasMultipleJoynClientsEnabled());

            // Handles multiple clients once, after the master switch has been set from the same
            // check.
            MultipleClientsHelper.handleMultipleClients(this, true);
        }

        // With SERVER or TEMPLATE mode and no remembered login, the stored config is deleted on
        // every launch, so a fresh login or config is needed.
        if ((mLoginMode == LoginActivity.LoginMode.SERVER || mLoginMode == LoginActivity.LoginMode.TEMPLATE)
                && !Preferences.isLoginRemembered()) {
            // Remove config file if login is not remembered
            ConfigUtils.removeConfigFile(this);
        }

        // Lock device orientation in portrait, if not tablet
        if (!DeviceUtils.isTablet()) {
            Utils.lockDeviceOrientationInPortrait(this);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        if (DeviceUtils.isTablet()) {
        }

        // Subscribing before checkRedirection means a state change during the check still reaches
        // onStateChanged.
        ServiceManagerAPI.subscribeStateChangedEvent(this);

        // Check if redirection is needed
        if (checkRedirection()) {
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the subscribe in onResume, so state callbacks only arrive while this screen
        // is in the foreground.
        ServiceManagerAPI.unsubscribeStateChangedEvent(this);
    }

    /**
     * Check redirection
     *
     * @return True if redirected, false otherwise
     */
    private boolean checkRedirection() {
        // Stays false when the error dialog is shown, when permissions are missing, or when login
        // is needed but neither an MSISDN nor an OTP callback is pending. In those cases the user
        // remains on the splash.
        boolean isRedirected = false;

        ReportManagerAPI.debug(TAG, "check redirection, current comlib state: " + ServiceManagerAPI.getState());
        // we must check only the STATE_DISABLED_ERROR
        if (ServiceManagerAPI.getState() == ServiceManagerData.State.STATE_DISABLED_ERROR) {
            // The fixed dialog id keeps repeated onResume calls from stacking duplicate error
            // dialogs.
            if (!DialogManager.isDialogVisible("COMLib state changed error")) {
                // The dialog is persistent and gives only two choices: retry the service setup, or
                // leave the app from this screen.
                DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                        .dialogId("COMLib state changed error")
                        .title(getString(R.string.error_code_initialization_title))
                        .message(getString(R.string.error_code_not_initialized))
                        .persistent(true)
                        .addButton(getString(R.string.dialog_try_again), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                ReportManagerAPI.debug(TAG, "retry, dismiss db key dialog error");
                                DialogManager.dismissDialog("COMLib state changed error");
                                // Retry builds a new base init configuration and reloads the
                                // service with it. A later STATE_ENABLED event then reaches
                                // onStateChanged and opens home.
                                final InitConfiguration newInitConfig = ConfigUtils.getBaseInitConfiguration(SplashScreenActivity.this);

                                ServiceManagerAPI.reloadWithInitConfig(newInitConfig);
                            }
                        }).addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                ReportManagerAPI.debug(TAG, "cancel, dismiss db key dialog error");
                                DialogManager.dismissDialog("COMLib state changed error");
                                // Cancel only closes this activity and does not change the service
                                // state.
                                finish();
                            }
                        });

                ReportManagerAPI.debug(TAG, "create db key dialog error");
                DialogManager.createDialog(params.build());
            }
        } else {
            // Check required Permissions granted by the user.
            if (PermissionUtils.isMissingRequiredPermissions(WmcApplication.getContext())) {
                // Required Permissions are not granted. The user will be kept on this screen.
                ReportManagerAPI.warn(TAG, "Required permissions are not granted. The user will be kept on this screen");

            } else {
                // Check login requirements
                // Only check if login is always required when the login behaviour is not manual.
                boolean isLoginMandatory = mLoginMode != LoginActivity.LoginMode.MANUAL;

                // Login is needed when the mode is not MANUAL and the login is not remembered or
                // the client is not registered. It is also needed when the splash has never been
                // shown, the client is not registered and the service is not enabled. Example:
                // SERVER mode, login remembered, not registered, so login. MANUAL mode with the
                // splash already shown, so home.
                if ((isLoginMandatory && (!Preferences.isLoginRemembered() || !ControlManager.getInstance().isRegistered()))
                        || (!Preferences.hasSplashScreenBeenShown(this) && !ControlManager.getInstance().isRegistered() &&
                        ServiceManagerAPI.getState() != ServiceManagerData.State.STATE_ENABLED)) {
                    // Redirect to Login
                    if (UserInput.getMSISDNCallback() != null) {
                        // A pending MSISDN callback takes priority over an OTP callback. The retry
                        // flag is passed so the provisioning screen can tell a repeat attempt from
                        // the first one.
                        startActivity(IntentCreator.Login.openProvisioningMsisdn(WmcApplication.getContext(),
                                UserInput.isMSISDNRetry()));
                        finish();
                        isRedirected = true;
                    } else if (UserInput.getOTPCallback() != null) {
                        startActivity(IntentCreator.Login.openProvisioningOtp(WmcApplication.getContext()));
                        finish();
                        isRedirected = true;
                    }
                } else {
                    // Redirect
                    redirectActivity();
                    // Set even when redirectActivity does nothing because the activity is already
                    // finishing.
                    isRedirected = true;
                }
            }
        }

        return isRedirected;
    }

    /**
     * Redirect activity
     */
    private void redirectActivity() {
        // Guards against several triggers (onResume, onStateChanged) starting home more than once.
        if (!isFinishing()) {
            // Marking the splash as shown removes the first-launch login condition on later
            // checks.
            Preferences.setSplashScreenShown(this);

            startActivity(IntentCreator.Base.createHomeIntent(this));
            finish();
            // Turns off the transition animation so the switch from splash to home has no visible
            // animation.
            overridePendingTransition(0, 0);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.login.cb.ILoginStateListener#startWifiProvisioning(int)
     */
    @Override
    public void startWifiProvisioning(int provisioningAction) {
        ReportManagerAPI.debug(TAG, "startWifiProvisioning. provisioningAction=" + provisioningAction);

        // The provisioning action value is only logged. All actions start the same flow.
        startProvisioning();
    }

    /**
     * Start provisioning
     */
    private void startProvisioning() {
        if (!isFinishing()) {
            // Posted to the UI thread because this listener method may be called from another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (UserInput.getMSISDNCallback() != null) {
                        startActivity(IntentCreator.Login.openProvisioningMsisdn(getApplicationContext(),
                                UserInput.isMSISDNRetry()));
                    } else if (UserInput.getOTPCallback() != null) {
                        startActivity(IntentCreator.Login.openProvisioningOtp(getApplicationContext()));
                    }

                    // Finishes even when neither callback is pending, which closes the splash
                    // without opening any screen.
                    finish();
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dortatra.wcl.ServiceManagerAPI.StateChangedEventCallback#onStateChanged(com.dortatra.wcl.ServiceManagerData.State, int)
     */
    @Override
    public void onStateChanged(ServiceManagerData.State state, int mode) {
        // Only STATE_ENABLED and STATE_DISABLED_MASTER_SWITCH lead to home. Other states are
        // ignored here and are handled by the next checkRedirection.
        if (state == ServiceManagerData.State.STATE_ENABLED || state == ServiceManagerData.State.STATE_DISABLED_MASTER_SWITCH) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    redirectActivity();
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.login.cb.ILoginStateListener#onLoginSucceeded(java.lang.String)
     */
    @Override
    public void onLoginSucceeded(String clientId) {
        // On successful login this only starts the control manager. Navigation happens later,
        // through the state callback.
        ControlManager.getInstance().initialize();
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.login.cb.ILoginStateListener#onLoginFailed(int, java.lang.String)
     */
    @Override
    public void onLoginFailed(final int responseCode, final String response) {
        // Once finishing, failures are only ignored, with no log and no toast.
        if (!isFinishing()) {
            ReportManagerAPI.warn(TAG, "onLoginFailed. responseCode=" + responseCode + "; response=" + response);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Each known code shows a toast and closes the splash. Code -4 shows the
                    // configuration message and then, by falling through, also the registration
                    // message of -3 and -1. Codes not listed here leave the activity open.
                    switch (responseCode) {
                        case -4:
                            Toast.makeText(SplashScreenActivity.this, R.string.dialog_configuration_message, Toast.LENGTH_SHORT).show();
                            finish();
                            // Fall through

                        case -3:
                        case -1:
                            Toast.makeText(SplashScreenActivity.this, R.string.dialog_provisioning_unable_register_title, Toast.LENGTH_SHORT).show();
                            finish();
                            break;

                        case -2:
                            Toast.makeText(SplashScreenActivity.this, R.string.registration_cancelled_by_user, Toast.LENGTH_SHORT).show();
                            finish();
                            break;
                    }
                }
            });
        }
    }
}
