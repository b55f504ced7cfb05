/*
 * Drives the feedback screen, where the user types a message of up to 500 characters and sends it
 * by email, by HTTP, or by either one picked from a dialog, depending on the configured mode. The
 * mode is read once in onActivityCreated, which also builds the text watcher and wires the views
 * and action bar. While the fragment is resumed, each edit updates the character counter and may
 * flip the Send action between enabled and disabled. Pressing Send reads the trimmed text at that
 * moment and hands it to the chosen sender task. The host activity must be a SendFeedbackActivity,
 * since several methods cast to it to reach its action bar.
 */
package com.calmetra.wmc.report.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.debugtools.LogHttpSenderTask;
import com.calmetra.wmc.debugtools.LogSenderTask;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Class that holds the logic for the Send Feedback screen from the Rate and Report option
 */
public class SendFeedbackFragment extends BaseFragment {

    /**
     * Raw length of the text, spaces included, which is what the counter shows. It is saved and
     * restored because the EditText restores its own text before onResume attaches the watcher, so
     * that restore never fires onTextChanged and would otherwise leave the counter at 0.
     */
    private int mMessageActualLength = 0;
    private TextWatcher mTextWatcher;
    /**
     * Fixed once per onActivityCreated; the Send handler switches on it at click time.
     */
    private SendFeedbackUtils.SendFeedbackMode mMode;

    private EditText mEtUserInput;

    public SendFeedbackFragment() {
        TAG = "SendFeedbackFragment";
    }

    public static SendFeedbackFragment newInstance() {
        return new SendFeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.report_send_feedback, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMode = SendFeedbackUtils.SendFeedbackMode.fromConfig("Feedback", "send_feedback_mode");

        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a pure insertion or removal can toggle between empty and non-empty content
                if (before == 0 || count == 0) {
                    updateSendButton();
                }

                // The counter uses the untrimmed length while Send uses trimmed text, so a message
                // of two spaces shows 2/500 but keeps Send disabled.
                mMessageActualLength = s.length();
                updateCharCounter(mMessageActualLength);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        if (savedInstanceState != null) {
            // Falls back to 0 if the key is absent.
            mMessageActualLength = savedInstanceState.getInt("message_actual_length", 0);
        }

        setupUIComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached here and removed in onPause, so the counter and Send state only react to edits
        // while the screen is resumed.
        mEtUserInput.addTextChangedListener(mTextWatcher);
        // The Send action is built again, its view too, now that any restored message is in place.
        ((SendFeedbackActivity) getActivity()).getTopActionBar().newActionsTransaction()
                .addAction(getSendAction())
                .commit();
    }

    @Override
    public void onPause() {
        mEtUserInput.removeTextChangedListener(mTextWatcher);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("message_actual_length", mMessageActualLength);
        super.onSaveInstanceState(outState);
    }

    private void setupUIComponents() {
        if (getView() != null) {
            // Text
            mEtUserInput = (EditText) getView().findViewById(R.id.report_et_user_input);

            // Set text length filter
            InputFilter[] filterArray = new InputFilter[1];
            // The cap of 500 is also the denominator shown by updateCharCounter; the two must
            // change together.
            filterArray[0] = new InputFilter.LengthFilter(500);
            mEtUserInput.setFilters(filterArray);

            // Title
            setupActionBar();

            // Message character counter
            updateCharCounter(mMessageActualLength);
        }
    }

    private void updateCharCounter(int characters) {
        // Looks the counter view up on each call, so it needs the fragment's view to exist.
        final TextView tvCharCounter = (TextView) getView().findViewById(R.id.report_tv_char_counter);
        tvCharCounter.setText(getString(R.string.send_feedback_char_counter, characters, 500));
    }

    private void setupActionBar() {
        // The cast fails unless this fragment is hosted by a SendFeedbackActivity.
        final ActionBar actionBar = ((SendFeedbackActivity) getActivity()).getTopActionBar();
        actionBar.setDisplayOptions(35);
        actionBar.setBackAction(getBackAction().setTitle(getString(R.string.rate_and_report_send_report)));
        actionBar.newActionsTransaction()
                .addAction(getSendAction())
                .commit();
    }

    /**
     * Updates the state of the send button.
     * <p>
     * Enabled when the trimmed user input is not empty
     */
    private void updateSendButton() {
        final ActionBar actionBar = ((SendFeedbackActivity) getActivity()).getTopActionBar();

        boolean isEnabled = isSendButtonEnabled();
        // The view is found by the name "Send", which must match the name given to the Action in
        // getSendAction.
        actionBar.getActionView("Send").setEnabled(isEnabled);
    }

    private Action getBackAction() {
        return new Action("Back").setAction(new Action.IAction() {
            @Override
            public void execute() {
                // Back closes the whole host activity instead of popping this fragment.
                getActivity().finish();
            }
        });
    }

    /*
     * Return the appropriate action depending on the configured value
     */
    private Action getSendAction() {
        // Initial state comes from the current text; onResume builds the action again once any
        // restored message is in place.
        boolean isEnabled = isSendButtonEnabled();

        return new Action("Send")
                .setTitle(R.string.dialog_send)
                .setEnabled(isEnabled)
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarReportIssueSendIcon))
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Only the mode is fixed in advance; the message is read when Send is
                        // pressed, so the latest trimmed text is what goes out.
                        switch (mMode) {
                            case EMAIL:
                                // Email route: the subject comes from getSubject, no app info or
                                // logs are attached, and the task is asked to finish the current
                                // activity.
                                new LogSenderTask(getActivity())
                                        // Subject
                                        .subject(getSubject())
                                        // Message
                                        .userText(getUserInput())
                                        .includeAppInfo(false)
                                        .attachLogs(false)
                                        .finishCurrentActivity(true)
                                        .execute();
                                break;
                            case HTTP:
                                // HTTP route sends only the trimmed message, with no subject.
                                new LogHttpSenderTask(getActivity(), getUserInput()).execute();
                                break;
                            case HTTP_AND_EMAIL:
                                // When both channels are configured, the user chooses one from a
                                // list dialog.
                                showSendLogsDialog();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /* ---- Private Utils ---- */

    private void showSendLogsDialog() {
        // The two items repeat the EMAIL and HTTP branches of the Send action with the same
        // arguments, so a change to one route must be made in both places.
        DialogParams.Builder dialogBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_HIGH)
                .dialogId("dialog_fragment_send_logs")
                .title(getString(R.string.setting_email_logs_title))
                // Email
                .addItem(getString(R.string.social_email),
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                new LogSenderTask(getActivity())
                                        // Subject
                                        .subject(getSubject())
                                        // Message
                                        .userText(getUserInput())
                                        .includeAppInfo(false)
                                        .attachLogs(false)
                                        .finishCurrentActivity(true)
                                        .execute();
                            }
                        })
                // HTTP
                .addItem(getString(R.string.dialog_sms_inputmode_auto),
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                new LogHttpSenderTask(getActivity(), getUserInput()).execute();
                            }
                        });

        DialogManager.createDialog(dialogBuilder.build());
    }

    private boolean isSendButtonEnabled() {
        // Text made only of whitespace trims to empty and so keeps Send disabled.
        return !TextUtils.isEmpty(getUserInput());
    }

    private String getSubject() {
        // For example, with a version name of 3.2 the subject is the send report label, then ": ",
        // then the app name, then " v3.2".
        return getString(R.string.rate_and_report_send_report) + ": " + getString(R.string.app_name) + " v" + Utils.getAppVersionName();
    }

    private String getUserInput() {
        // Relies on mEtUserInput having been set in setupUIComponents, which happens only when the
        // view existed.
        return mEtUserInput.getText().toString().trim();
    }
}
