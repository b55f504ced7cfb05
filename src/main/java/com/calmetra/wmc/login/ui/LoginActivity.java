/*
 * Picks the login form from the "Login" module's login_mode argument and shows it in the
 * activity's content container, or finishes the activity when no form matches. The template and
 * server fragments carry out the actual login. The Back key moves the task to the background, so
 * the activity is not finished. When Wi-Fi provisioning ends, the activity raises a persistent
 * progress dialog with the id "Register provisioning", which the fragments later dismiss by that
 * same id.
 */
package com.calmetra.wmc.login.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Hosts the login form fragment that matches the configured login mode.
 */
public class LoginActivity extends BaseActivity {

    public enum LoginMode {
        TEMPLATE, SERVER, MANUAL;

        /**
         * MANUAL is passed as the fallback value for Utils.stringToEnum; getFragment maps MANUAL
         * to no fragment, which makes onCreate finish the activity.
         */
        public static LoginMode fromString(String loginMode) {
            return Utils.stringToEnum(LoginMode.class, loginMode, LoginMode.MANUAL);
        }
    }

    public LoginActivity() {
        TAG = "LoginActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        // The fragment is added only on first creation, because after a recreation the fragment
        // manager has already restored the earlier fragment and replacing it would discard its
        // state.
        if (savedInstanceState == null) {
            Fragment fragment = getFragment();
            if (fragment == null) {
                ReportManagerAPI.error(TAG, "Invalid login mode. Login screen will be finished");
                finish();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
            }
        }
    }

    private Fragment getFragment() {
        Fragment fragment = null;

        String loginModeStr = ModuleManager.getInstance().getStringArgument("Login", "login_mode");
        LoginMode loginMode = LoginMode.fromString(loginModeStr);

        ReportManagerAPI.debug(TAG, "Login mode: " + loginMode);

        // Example: login_mode "SERVER" gives a LoginFromServerFragment, "TEMPLATE" a
        // LoginFromTemplateFragment, and MANUAL or any other value returns null.
        switch (loginMode) {
            case TEMPLATE: {
                fragment = LoginFromTemplateFragment.newInstance();
                break;
            }

            case SERVER: {
                fragment = LoginFromServerFragment.newInstance();
                break;
            }

            case MANUAL:
            default: {
                fragment = null;
            }
        }

        return fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean keyCodeProcessed;

        // Capture Back Key and move task to back instead of letting Android destroy it
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            keyCodeProcessed = true;
            moveTaskToBack(true);
        } else {
            keyCodeProcessed = false;
        }

        return keyCodeProcessed;
    }

    @Override
    public void terminateWifiProvisioning() {
        super.terminateWifiProvisioning();

        // The dialog is low priority and persistent, and its id must match the string the
        // fragments pass to DialogManager.dismissDialog, or it will never be closed.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Register provisioning")
                .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
                .componentMessage(getString(R.string.dialog_registering))
                .persistent(true)
                .build();
        DialogManager.createDialog(params);
    }
}
