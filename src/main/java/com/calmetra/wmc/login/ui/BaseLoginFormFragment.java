package com.calmetra.wmc.login.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Abstract class that represents a login fragment which will contain a form layout with a username
 * and a password input, a remember checkbox, a sign in button, and help and terms and conditions
 * buttons
 */
public abstract class BaseLoginFormFragment extends BaseLoginFragment {

    /**
     * Enumeration with the password encryption types
     */
    public enum EncryptionType {
        MD5, SHA1, UNKNOWN;

        public static EncryptionType fromString(String encType) {
            return Utils.stringToEnum(EncryptionType.class, encType, UNKNOWN);
        }
    }

    /**
     * Enumeration with the username parameter types
     */
    protected enum LoginUsernameType {
        PHONE, TEXT, UNKNOWN;

        public static LoginUsernameType fromString(String loginUsernameType) {
            return Utils.stringToEnum(LoginUsernameType.class, loginUsernameType, UNKNOWN);
        }
    }

    /**
     * Local variables to store the last username and password of the user
     */
    protected String mLastUsername, mLastPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.login_input_form, container, false);
    }

    /**
     * Sets the UI components of the fragment
     */
    protected void setUIComponents() {
        int maxCharacters = ModuleManager.getInstance().getIntArgument(
                "Login", "max_field_characters");

        // Get username and password fields
        EditText etUsername = (EditText) getActivity().findViewById(R.id.etUsername);
        if (maxCharacters > 0) {
            // Apply max username length
            InputFilter filter = new InputFilter.LengthFilter(maxCharacters);
            etUsername.setFilters(new InputFilter[]{filter});
        }

        // Change the username input type based on the type of username (Phone or Text)
        LoginUsernameType usernameType = LoginUsernameType.fromString(ModuleManager.getInstance()
                .getStringArgument("Login", "login_username_type"));
        if (usernameType == LoginUsernameType.PHONE) {
            etUsername.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        EditText etPassword = (EditText) getActivity().findViewById(R.id.etPassword);
        if (maxCharacters > 0) {
            // Apply max password length
            InputFilter filter = new InputFilter.LengthFilter(maxCharacters);
            etPassword.setFilters(new InputFilter[]{filter});
        }

        // Initialize the fields with the last successful user credentials saved, if any
        if (Preferences.isLoginRemembered()) {
            String lastUser = Preferences.getUsername();
            if (!TextUtils.isEmpty(lastUser)) {
                etUsername.setText(lastUser);
            }
            String savedPassword = Preferences.getPassword();
            if (!TextUtils.isEmpty(savedPassword)) {
                etPassword.setText(savedPassword);
            }
        }

        // Setup remember login
        CheckBox cbRemember = (CheckBox) getActivity().findViewById(R.id.cbRemember);
        cbRemember.setChecked(Preferences.isLoginRemembered());
        cbRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.setLoginToRemember(isChecked);
                if (!isChecked) {
                    Preferences.cleanUserCredentials();
                }
            }
        });

        // Setup sign in button
        getActivity().findViewById(R.id.btSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignInPressed = true;
                showRegisterDialog();
                login();
            }
        });

        setupTermsAndConditions();
        setupHelp();
    }

    /**
     * Gets the username inserted on the edit text that has id {@link R.id#etUsername}
     *
     * @return String with the username
     */
    protected String getUsername() {
        EditText etUsername = (EditText) getActivity().findViewById(R.id.etUsername);
        String username = etUsername.getText().toString().replaceAll("\\s", "");
        return processCountryCodeUsername(username);
    }

    /**
     * Gets the password inserted on the edit text that has id {@link R.id#etPassword}
     *
     * @return String with the password
     */
    protected String getPassword() {
        EditText etPassword = (EditText) getActivity().findViewById(R.id.etPassword);
        String savedPassword = Preferences.getPassword();
        String password = etPassword.getText().toString();
        if (savedPassword != null && savedPassword.equals(password)) {
            // User didn't modify the password
            return password;
        }
        EncryptionType encType = EncryptionType.fromString(ModuleManager.getInstance()
                .getStringArgument("Login", "password_encrypted"));
        switch (encType) {
            case MD5:
                password = Utils.md5(password);
                break;
            case SHA1:
                password = Utils.sha1(password);
                break;
            default:
                break;
        }
        return password;
    }

    /**
     * Saves the user credentials (username and password) on {@link Preferences} if he has checked
     * the "remember my data" checkbox ({@link R.id#cbRemember}). Otherwise, removes any saved
     * credentials
     */
    protected void saveCredentials() {
        // Save user credentials if he has checked the "remember my data" checkbox
        if (Preferences.isLoginRemembered()) {
            Preferences.setUserCredentials(mLastUsername, mLastPassword);
        } else {
            Preferences.cleanUserCredentials();
        }
    }

    /**
     * Setup method for the terms and conditions of the app, taking into account if these are set to
     * be displayed
     */
    protected void setupTermsAndConditions() {
        // Get terms and conditions button
        Button btTermsAndConditions = (Button) getActivity().findViewById(R.id.btTermsAndConditions);
        if (!ModuleManager.getInstance().isBoolArgumentEnabled("Login", "display_terms_and_conditions_link")) {
            btTermsAndConditions.setVisibility(View.GONE);

        } else {
            // Underline the text label of the button
            String title = getString(R.string.login_eula_title);
            SpannableString content = new SpannableString(title);
            content.setSpan(new UnderlineSpan(), 0, title.length(), 0);
            btTermsAndConditions.setText(content);

            // Sets on click listener to open the terms on a web page
            btTermsAndConditions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = getString(R.string.login_eula_link);
                    startActivity(IntentCreator.Web.openWebsite(url));
                }
            });
        }
    }

    /**
     * Setup method for the help button of the login
     */
    protected void setupHelp() {
        // Help
        getActivity().findViewById(R.id.btHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String link = getString(R.string.login_help_link);
                startActivity(IntentCreator.Web.openWebsite(link));
            }
        });
    }

    /**
     * Method responsible to start the login
     */
    protected abstract void login();

}
