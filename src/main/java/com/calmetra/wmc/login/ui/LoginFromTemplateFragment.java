/*
 * Builds the local config from a template bundled in the app assets instead of asking a server.
 * onActivityCreated first checks that the template asset can be opened and finishes the activity
 * if it cannot. login then parses the template, fills its placeholders with the typed credentials
 * through getValue, saves the XML and asks ControlManager to reload it. The credentials must be in
 * mLastUsername and mLastPassword before ConfigBuilder calls back into getValue.
 */
package com.calmetra.wmc.login.ui;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.login.ConfigBuilder;
import com.calmetra.wmc.login.ConfigParser;
import com.calmetra.wmc.login.ConfigValues;
import com.calmetra.wmc.login.entities.Config;
import com.calmetra.wmc.utils.ConfigUtils;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.InputStream;

public class LoginFromTemplateFragment extends BaseLoginFormFragment implements ConfigBuilder.IPlaceHolderValuesProvider {

    public static LoginFromTemplateFragment newInstance() {
        return new LoginFromTemplateFragment();
    }

    public LoginFromTemplateFragment() {
        TAG = "LoginFromTemplateFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without the template no login can succeed, so the user gets a toast and the hosting
        // activity is finished.
        if (!templateConfigExists()) {
            ReportManagerAPI.error(TAG, "Template config file could not be found. Login screen will finish");
            Toast.makeText(getActivity(), R.string.dialog_configuration_message, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            setUIComponents();
        }
    }

    private boolean templateConfigExists() {
        boolean exists = false;
        try {
            AssetManager assetManager = getActivity().getAssets();
            // The stream is opened only to test that the asset exists and is closed at once; an
            // IOException leaves exists false.
            InputStream istr = assetManager.open(ConfigValues.TEMPLATE_XML_FILENAME);
            istr.close();
            exists = true;
        } catch (IOException e) {
            // do nothing
        }
        return exists;
    }

    @Override
    protected void login() {
        ReportManagerAPI.debug(TAG, "Starting a login from template");
        mLastUsername = getUsername();
        mLastPassword = getPassword();

        if (!TextUtils.isEmpty(mLastUsername) && !TextUtils.isEmpty(mLastPassword)) {
            // The config is reloaded only when the XML was saved, but the register dialog is
            // dismissed and the credentials are saved whether or not storeToXML succeeded.
            if (storeToXML()) {
                final String xmlPath = ConfigUtils.getConfigPath(getActivity());
                ControlManager.getInstance().reloadLocalConfig(xmlPath);
            }
            dismissRegisterDialog();
            saveCredentials();
        } else {
            // Empty fields are handled as in the server form: no config is built and the third
            // entry of registration_error_codes is shown.
            String errorCodes[] = getResources().getStringArray(R.array.registration_error_codes);
            dismissRegisterDialog();
            showMessageInToast(errorCodes[2]);
        }
    }

    /**
     * Retrieve configuration values from the template and replace them in the config XML
     *
     * @return True if everything went ok or False otherwise
     */
    private boolean storeToXML() {
        boolean storeResult = false;
        try {
            Config config = ConfigParser.parseTemplate();
            String xml = ConfigBuilder.build(config, this);
            ConfigUtils.saveConfig(getActivity(), xml);
            storeResult = true;
        } catch (Exception ex) {
            ReportManagerAPI.debug(TAG, "Error storing new local config: " + ex.getLocalizedMessage());
        }
        return storeResult;
    }

    @Override
    public String getValue(final int field) {
        final String val;

        // 0 is the user id placeholder, 1 the password placeholder
        switch (field) {
            case 0: {
                val = mLastUsername;
                break;
            }

            case 1: {
                val = mLastPassword;
                break;
            }

            default:
                val = null;
        }

        return val;
    }

    @Override
    public boolean getOverwrite(int field) {
        return false;
    }
}
