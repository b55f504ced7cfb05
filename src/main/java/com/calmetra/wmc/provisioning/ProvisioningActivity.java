/*
 * Collects the phone number (MSISDN) and then the one-time password during provisioning, switching
 * a single shared layout between the two modes. setMsisdnLayout and setOtpLayout each rewire the
 * input field, send button, help text and action bar through setUiLayout, and record the current
 * mode in mPreviousLayoutMsisdn. Requests arrive as callbacks held by UserInput. onNewIntent and
 * onResume switch modes when a callback is waiting, and what the user submits is passed back
 * through that callback, which is then reset. Dialogs are created and dismissed through
 * DialogManager by string id, and mRetryShown tracks whether the retry form of the verification
 * dialog has already been shown.
 */
package com.calmetra.wmc.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.UserInput;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.lang.ref.WeakReference;

/**
 * Activity responsible for requesting the end-user to enter the password from
 * the sms and also to enter the phone number (if its not available)
 */
public class ProvisioningActivity extends BaseActivity {

    /**
     * Number including the displayed country prefix. For example "+39" and "3331234567" give
     * "+393331234567".
     */
    private String mPhoneNumber;
    /**
     * Digits exactly as typed, kept so that returning to the number layout can refill the field.
     */
    private String mPhoneNumberWithoutCountry;
    /**
     * True while the number layout is shown, false while the password layout is shown.
     */
    private boolean mPreviousLayoutMsisdn = false;
    /**
     * Set when onNewIntent has handled a provisioning request, so that the onResume following it
     * skips its own switching.
     */
    private boolean mOnNewIntent = false;
    /**
     * Whether the retry version of the verification dialog has been shown for the current retry
     * request.
     */
    private boolean mRetryShown = false;
    private ActionBar mActionBar;

    /**
     * Constructor
     */
    public ProvisioningActivity() {
        TAG = "ProvisioningActivity";
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.provisioning_layout);

        addActionBar();
        // The number layout comes first, because setOtpLayout is only reached once an OTP request
        // arrives.
        setMsisdnLayout(); // by default, show phone number layout

        // Phones are locked to portrait, while tablets may rotate.
        if (!DeviceUtils.isTablet()) {
            Utils.lockDeviceOrientationInPortrait(this);
        }

        // Only a fresh start clears leftover provisioning dialogs. A recreated activity keeps
        // them.
        if (savedInstanceState == null) {
            ReportManagerAPI.debug(TAG, "first time executing, dismissing popups");
            dismissDialogs();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onNewIntent already switched the layout, so the flag is consumed here once and cleared.
        if (mOnNewIntent) {
            // this is managed in onNewIntent
            mOnNewIntent = false;
        } else if (mPreviousLayoutMsisdn && UserInput.getOTPCallback() != null) {
            dismissRegisterDialog();
            setOtpLayout();
        } else if (mPreviousLayoutMsisdn && UserInput.getMSISDNCallback() != null && UserInput.isMSISDNRetry()) {
            mRetryShown = true;
            setMsisdnLayout();
            showVerificationDialog();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (intent.getExtras() != null) {
            // Intents without this extra, or with an empty value, change no state at all.
            String extraData = intent.getExtras().getString("it.fastweb.tryllo.intent.extra.PROVISIONING");

            if (!TextUtils.isEmpty(extraData)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onNewIntent | " + "mPreviusLayoutMsisdn=" + mPreviousLayoutMsisdn
                        + " | mRetryShown=" + mRetryShown
                        + " | isMSISDNRetry=" + UserInput.isMSISDNRetry()
                        + " | extraData=" + extraData);

                if (extraData.equalsIgnoreCase("it.fastweb.tryllo.intent.extra.USER_INPUT_MSISDN")) {
                    // Rebuilds the layout only when the password layout is showing, so text being
                    // typed is not cleared.
                    if (!mPreviousLayoutMsisdn) {
                        dismissRegisterDialog();
                        setMsisdnLayout();
                    }

                    if (UserInput.isMSISDNRetry() && !mRetryShown) {
                        dismissRegisterDialog();
                        mRetryShown = true;
                        // Posting to the main thread defers the dialog until the current call has
                        // finished.
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showVerificationDialog();
                            }
                        });
                    }

                    // The flag follows the retry state, so a later non-retry request clears it and
                    // the next retry shows the dialog again.
                    mRetryShown = UserInput.isMSISDNRetry();
                } else if (extraData.equalsIgnoreCase("it.fastweb.tryllo.intent.extra.USER_INPUT.OTP") && mPreviousLayoutMsisdn) {
                    dismissRegisterDialog();
                    setOtpLayout();
                }

                mOnNewIntent = true;
            }
        }
    }

    /**
     * Adds the ActionBar components
     */
    private void addActionBar() {
        mActionBar = (ActionBar) findViewById(R.id.main_actionbar);
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(35);
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed while the activity is still valid, before the base class tears it
        // down.
        dismissDialogs();
        super.onDestroy();
    }

    /**
     * Sets the UI layout related to the Phone Number input request
     */
    private void setMsisdnLayout() {
        TypedValue typedValue = new TypedValue();
        // The theme attribute resolves to a string resource id, which supplies the help text.
        getTheme().resolveAttribute(R.attr.textProvisioningPhone, typedValue, true);

        FontEditText inputMessage = (FontEditText) findViewById(R.id.input_message);
        // setUiLayout clears the input, so the saved number has to be set after this call.
        setUiLayout(getString(typedValue.resourceId), PhoneNumberUtils.getDefaultCountryCode(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMsisdnClickAction();
            }
        });

        inputMessage.setInputType(InputType.TYPE_CLASS_PHONE);
        inputMessage.setHint(getString(R.string.provisioning_phone_hint));
        // Both layouts share input_message. This clears the OTP length filter that setOtpLayout
        // may have left, before the saved number is set.
        inputMessage.setFilters(new InputFilter[] {});
        // Refills the number the user last submitted, so "change" and retry start from it.
        if (!TextUtils.isEmpty(mPhoneNumberWithoutCountry)) {
            inputMessage.setText(mPhoneNumberWithoutCountry);
        } else {
            inputMessage.setText(UserInput.isMSISDNRetry() ? mPhoneNumberWithoutCountry : "");
        }
        inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // GO counts as consumed only when the number is rejected, so on success the
                // editor's default handling still runs.
                return (actionId == EditorInfo.IME_ACTION_GO) ? !onMsisdnClickAction() : false;
            }
        });

        TextView tvHelp = (TextView) findViewById(R.id.tv_help);
        tvHelp.setVisibility(View.VISIBLE);

        if (mActionBar == null) {
            addActionBar();
        }

        if (mActionBar != null) {
            mActionBar.setTitle(getString(R.string.provisioning_phone_header));
            // The number screen has no back action, unlike the password screen.
            mActionBar.setDisplayShowBackEnabled(false);
        }

        mPreviousLayoutMsisdn = true;
    }

    /**
     * Verifies if the the entered phone number is valid
     *
     * @return true if the input is valid and therefore proceeds to the
     *         provisioning process
     */
    private boolean onMsisdnClickAction() {
        boolean provisioningFlowCompleted = false;
        // Both forms are read now: the full one for validation and the callback, the bare one for
        // refilling the field later.
        mPhoneNumber = getMsisdn(false);
        mPhoneNumberWithoutCountry = getMsisdn(true);

        // The length is counted with the "+" prefix. For example "+39" and "12345" give 8
        // characters and pass, while "+39" and "1234" give 7 and fail.
        if (!TextUtils.isEmpty(mPhoneNumber) && (mPhoneNumber.length() > 7)) {
            // More than 15 typed digits gives the maximum-length warning before any validity
            // check.
            if (mPhoneNumberWithoutCountry.length() > 15) {
                Toast.makeText(this,
                        R.string.dialog_msisdn_warn_maximum,
                        Toast.LENGTH_SHORT).show();
            } else if (PhoneNumberUtils.isValidNumber(mPhoneNumber)) {
                // Show request verification dialog
                showVerificationDialog();
                // True only when the verification dialog is shown, and the number is sent only
                // after the user confirms it there.
                provisioningFlowCompleted = true;
            } else {
                Toast.makeText(this, R.string.dialog_msisdn_warn_invalid, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.dialog_msisdn_warn, Toast.LENGTH_SHORT).show();
        }
        return provisioningFlowCompleted;
    }

    /**
     * Sets the UI layout related to the Password input request
     */
    private void setOtpLayout() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.textProvisioningPassword, typedValue, true);
        // A null country code makes setUiLayout hide the prefix view.
        setUiLayout(getString(typedValue.resourceId), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOTP();
            }
        });

        FontEditText inputMessage = (FontEditText) findViewById(R.id.input_message);
        inputMessage.setHint(getString(R.string.provisioning_password_hint));
        inputMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] filterArray = new InputFilter[1];
        // The password length cap comes from ConfigurationCache. setMsisdnLayout removes this
        // filter again when switching back.
        filterArray[0] = new InputFilter.LengthFilter(ConfigurationCache.INSTANCE.getMaxOTPLength());
        inputMessage.setFilters(filterArray);
        String fontName = BaseActivity.getAttributeString(R.attr.fontPasswordProvisioning);
        // The password font is a theme attribute, so it can differ from the number font.
        inputMessage.setTypeface(FontUtils.getFont(this, fontName));
        inputMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // The same GO rule as the number field: consumed only when nothing was sent.
                return (actionId == EditorInfo.IME_ACTION_GO) ? !sendOTP() : false;
            }
        });

        final String changeNumberString = getString(R.string.request_otp_change_number_link);
        SpannableString ss = new SpannableString(changeNumberString);
        // Only the link part is underlined, and the lead-in text before it stays plain.
        ss.setSpan(new UnderlineSpan(), 0, changeNumberString.length(), 0);
        SpannableStringBuilder text = new SpannableStringBuilder()
                .append(getString(R.string.request_otp_change_number_text))
                .append(" ")
                .append(ss);

        TextView tvHelp = (TextView) findViewById(R.id.tv_help);
        tvHelp.setVisibility(View.VISIBLE);
        tvHelp.setText(text);
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() does not stop this method, so the number activity is still started
                // after the OTP request is declined.
                cancelOTPProvisioning();
                startActivity(IntentCreator.Login.openProvisioningMsisdn(ProvisioningActivity.this, false));
            }
        });

        if (mActionBar == null) {
            addActionBar();
        }

        if (mActionBar != null) {
            // Back on the password screen declines the OTP request instead of returning to the
            // number screen.
            mActionBar.setBackAction(new Action("Back")
                    .setTitle(getString(R.string.provisioning_password_header))
                    .setAction(new Action.IAction() {
                        @Override
                        public void execute() {
                            cancelOTPProvisioning();
                        }
                    }));
        }

        mPreviousLayoutMsisdn = false;
    }

    /**
     * Cancels the provisioning procedure
     */
    private void cancelOTPProvisioning() {
        if (UserInput.getOTPCallback() != null) {
            // Answers with failure and an empty password, then resets the callback so it cannot be
            // answered twice.
            UserInput.getOTPCallback().doOTPCallback(false, "");
            UserInput.resetOTPCallback();
        }
        // Finishes even when no OTP request is pending.
        finish();
    }

    /**
     * Sets the UI layout structure
     *
     * @param info        information message being displayed
     * @param countryCode country code being displayed, hidden if empty
     * @param action      action executed when the send button is clicked
     */
    private void setUiLayout(final String info, final String countryCode, View.OnClickListener action) {
        TextView tvHelp = (TextView) findViewById(R.id.tv_help);
        tvHelp.setText(TextUtils.isEmpty(info) ? "" : info);
        // An INVISIBLE view stays INVISIBLE. Otherwise it is GONE when the text is empty and
        // VISIBLE when it is not.
        tvHelp.setVisibility(tvHelp.getVisibility() != View.INVISIBLE ?
                TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE : View.INVISIBLE);

        FontTextView provisioningCountryCode = (FontTextView) findViewById(R.id.provisioning_country_code);
        if (TextUtils.isEmpty(countryCode)) {
            provisioningCountryCode.setVisibility(View.GONE);
        } else {
            // Shown with a leading plus, for example "39" becomes "+39". getMsisdn reads this text
            // back, plus included.
            provisioningCountryCode.setText(TextUtils.isEmpty(countryCode) ? "" : ("+" + countryCode));
            provisioningCountryCode.setVisibility(provisioningCountryCode.getVisibility() != View.INVISIBLE ?
                    TextUtils.isEmpty(countryCode) ? View.GONE : View.VISIBLE : View.INVISIBLE);
        }

        FontButton btnSend = (FontButton) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(action);

        FontEditText inputMessage = (FontEditText) findViewById(R.id.input_message);
        // The input is cleared before the watcher is added, so this clear does not reach the new
        // watcher.
        inputMessage.setText("");
        inputMessage.addTextChangedListener(new TextChangeObserver(inputMessage, btnSend));
    }

    /**
     * Sends the inserted MSISDN to the MSISDN callback
     */
    private void sendMSISDN() {
        // Without a pending request, the number is only logged as missing and nothing is sent.
        if (UserInput.getMSISDNCallback() == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MSISDN Callback is null!");
        } else {
            mPhoneNumber = getMsisdn(false);
            mPhoneNumberWithoutCountry = getMsisdn(true);

            if (UserInput.getMSISDNCallback() != null) {
                // The callback gets the full number, prefix included.
                UserInput.getMSISDNCallback().doMSISDNCallback(true, mPhoneNumber);
            }

            // show waiting for password popup
            showRegisterDialog();
            // Reset after answering so that onResume and onNewIntent no longer see a pending
            // number request.
            UserInput.resetMSISDNCallback();

            // it may be necessary to store user's credentials for later usage
            Preferences.setUserCredentials(mPhoneNumber, null);
        }
    }

    /**
     * Sends the inserted OTP to the saved OTP callback
     *
     * @return true if otp has been sent successfully
     */
    private boolean sendOTP() {
        if (UserInput.getOTPCallback() == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "OTP Callback is null!");
        } else {
            // The password is not trimmed, so spaces are sent as typed.
            String password = ((FontEditText) findViewById(R.id.input_message)).getText().toString();
            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, getString(R.string.dialog_otp_warn),
                        Toast.LENGTH_SHORT).show();
            } else {
                // An empty entry shows a warning and keeps the request open, and only a non-empty
                // one answers and resets it.
                UserInput.getOTPCallback().doOTPCallback(true, password);
                UserInput.resetOTPCallback();

                // show waiting for password popup
                showRegisterDialog();

                return true;
            }
        }

        return false;
    }

    /**
     * Shows the dialog asking the user to waits while his password is verified
     */
    private void showRegisterDialog() {
        // Build the params object accordingly to what has been defined
        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Register provisioning")
                .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
                .componentMessage(getString(R.string.dialog_registering))
                .persistent(true)
                .build();

        // Create the dialog
        DialogManager.createDialog(params);
    }

    /**
     * Shows the dialog for verifying if the inserted phone number is correct
     */
    private void showVerificationDialog() {
        // Dismiss previous dialogs
        dismissDialogs();

        // Build the params object accordingly to what has been defined
        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Verifying provisioning")
                .title(UserInput.isMSISDNRetry() && mRetryShown ? getString(
                        R.string.dialog_provisioning_unable_register_title)
                        : getString(R.string.dialog_provisioning_title))
                .message(UserInput.isMSISDNRetry() && mRetryShown ? getString(
                        R.string.dialog_provisioning_unable_register_text, mPhoneNumber)
                        : (mPhoneNumber + "\n\n" + getString(R.string.dialog_provisioning_text)))
                .componentMessage(getString(R.string.dialog_registering))
                .persistent(true)
                .addButton(getString(R.string.dialog_change), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment fragment) {
                                // "Change" only closes the dialog, which leaves the number layout
                                // open for editing.
                                mRetryShown = false;
                                dismissVerificationDialog();
                            }
                        })
                .addButton(UserInput.isMSISDNRetry() ? getString(R.string.dialog_retry)
                        : getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment fragment) {
                                // The positive button sends the number. Its label depends only on
                                // the retry flag, while the title and message also need
                                // mRetryShown.
                                mRetryShown = false;
                                dismissVerificationDialog();
                                sendMSISDN();
                            }
                        })
                .build();

        // Create the dialog
        DialogManager.createDialog(params);
    }

    /**
     * Dismisses the popups related to provisioning
     */
    private void dismissDialogs() {
        // Each dialog is closed by the same id it was created with.
        dismissRegisterDialog();
        dismissVerificationDialog();
        dismissNoConnectionDialog();
    }

    /**
     * Cancels the provisioning procedure
     */
    private void cancelProvisioning() {
        // Does nothing once the activity is finishing.
        if (!isFinishing()) {
            // Posted to the UI thread, so dialog and activity calls run there whichever thread
            // calls this.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                    // Only one request is declined, and a pending number request takes precedence
                    // over a pending OTP.
                    if (UserInput.getMSISDNCallback() != null) {
                        UserInput.getMSISDNCallback().doMSISDNCallback(false, "");
                        UserInput.resetMSISDNCallback();
                    } else if (UserInput.getOTPCallback() != null) {
                        UserInput.getOTPCallback().doOTPCallback(false, "");
                        UserInput.resetOTPCallback();
                    }
                    // Home is started before this activity finishes, and the terms dialog is
                    // closed as well.
                    startActivity(IntentCreator.Base.createHomeIntent(ProvisioningActivity.this));
                    finish();
                    DialogManager.dismissDialog("Accept Terms and Conditions");
                }
            });
        }
    }

    /**
     * Dismisses the dialog asking the user to waits while his password is verified
     */
    private static void dismissRegisterDialog() {
        // These ids must match the dialogId values used in showRegisterDialog and
        // showVerificationDialog.
        DialogManager.dismissDialog("Register provisioning");
    }

    /**
     * Dismisses the dialog for verifying if the inserted phone number is correct
     */
    private static void dismissVerificationDialog() {
        DialogManager.dismissDialog("Verifying provisioning");
    }

    /**
     * Dismisses the dialog explaining that there is no internet connection available
     */
    private static void dismissNoConnectionDialog() {
        DialogManager.dismissDialog("No connection available");
    }

    /**
     * Returns the phone number (MSISDN) inserted in the UI
     *
     * @return string with the phone number
     */
    private String getMsisdn(boolean noCountryCode) {
        String countryCode = ((TextView) findViewById(R.id.provisioning_country_code)).getText()
                .toString();
        String number = ((TextView) findViewById(R.id.input_message)).getText()
                .toString();

        // With no prefix shown, as in the password layout, or when asked, only the typed text is
        // returned.
        return TextUtils.isEmpty(countryCode) || noCountryCode ? number : (countryCode + number);
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.BaseActivity#terminateActivityService()
     */
    @Override
    public void terminateActivityService() {
        super.terminateActivityService();
        dismissDialogs();
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.BaseActivity#terminateWifiProvisioning()
     */
    @Override
    public void terminateWifiProvisioning() {
        super.terminateWifiProvisioning();
        // Ending Wi-Fi provisioning declines any pending request and returns to the home screen.
        cancelProvisioning();
    }

    /**
     * Class that implements the text watcher
     */
    static class TextChangeObserver implements TextWatcher {
        /**
         * The views are held weakly, and once either one has been collected, updates are skipped.
         */
        private WeakReference<FontEditText> mInputMessage;
        private WeakReference<Button> mSendButton;

        public TextChangeObserver(FontEditText inputMessage, Button sendButton) {
            mInputMessage = new WeakReference<>(inputMessage);
            mSendButton = new WeakReference<>(sendButton);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mSendButton.get() != null && mInputMessage.get() != null) {
                // Send is enabled only while the input is not empty, for example it turns off as
                // soon as the last character is deleted.
                mSendButton.get().setEnabled(!TextUtils.isEmpty(mInputMessage.get().getText()));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
