/*
 * Opens an email app for the user to send a message, with the app logs optionally attached. The
 * builder-style setters configure the subject, body text, app info, log attachment and whether to
 * finish the activity, and must be called before execute. doInBackground either starts the email
 * intent straight away, or asks DebugToolsManager for log files and an attachment Uri and then
 * starts it. It returns a string resource id on failure and -1 otherwise. onPostExecute dismisses
 * any progress dialog, shows a positive result as a toast and finishes the activity if asked.
 */
package com.calmetra.wmc.debugtools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

/**
 * this class compresses and zip the wmc logs and sends them to email
 * 
 */
public class LogSenderTask extends AsyncTask<Void, Void, Integer> implements IDebugTask {

    /**
     * Created only when logs are attached, so it stays null otherwise; getProgressDialog exposes
     * it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * If this is empty at send time, it is replaced by the subject built in getLogsEmailSubject.
     */
    private String mSubject;
    private String mUserText;
    private boolean mIncludeAppInfo = false;
    private boolean mAttachLogs = false;
    /**
     * When true, onPostExecute finishes the activity after any toast.
     */
    private boolean mFinishCurrentActivity = false;
    private Activity mActivity;

    public LogSenderTask(Activity activity) {
        mActivity = activity;
    }

    public LogSenderTask subject(String subject) {
        mSubject = subject;
        return this;
    }

    public LogSenderTask userText(String userText) {
        mUserText = userText;
        return this;
    }

    public LogSenderTask includeAppInfo(boolean includeAppInfo) {
        mIncludeAppInfo = includeAppInfo;
        return this;
    }

    public LogSenderTask attachLogs(boolean attachLogs) {
        mAttachLogs = attachLogs;
        return this;
    }

    public LogSenderTask finishCurrentActivity(boolean finishCurrentActivity) {
        mFinishCurrentActivity = finishCurrentActivity;
        return this;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog appears only on the log path, where compressing takes place; the plain email
        // path shows none.
        if (mAttachLogs) {
            mProgressDialog = ProgressDialog.show(mActivity,
                    mActivity.getString(R.string.setting_email_logs_title),
                    mActivity.getString(R.string.setting_external_compressing_logs));
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Without logs the email intent starts immediately and the result is -1, so no toast
        // follows.
        if (!mAttachLogs) {
            sendEmail();
        } else {
            DebugToolsOperationResult operationResult = DebugToolsManager.getInstance()
                    .getFilesToCompress();
            ReportManagerAPI.debug("LogSenderTask", "operationResult="
                    + operationResult.getCurrentOperationResult() + "; files="
                    + operationResult.getFilesList());
            // Each failure returns the string resource id of its message. onPostExecute shows any
            // result above zero as a toast, and resource ids are positive.
            switch (operationResult.getCurrentOperationResult()) {
                case UNKNOWN:
                case FAILED_ERROR:
                    return R.string.setting_external_compressing_error_no_sdcard;

                case FAILED_NO_LOGS:
                    return R.string.setting_external_compressing_no_logs;

                case SUCCESS:
                    Uri attachment = DebugToolsManager.getInstance().getZipInfoToEmail(
                            operationResult.getFilesList());
                    // A null Uri means no attachment was produced, so the error id is returned and
                    // no email is opened.
                    if (attachment == null) {
                        return R.string.setting_external_compressing_error_logs;
                    } else {
                        sendEmail(attachment);
                    }
                    break;

                default:
                    break;

            }
        }

        // -1 marks a sent email or an unhandled status; it is never shown, because only positive
        // results are toasted.
        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The dialog is touched only while the activity still exists and is not finishing.
        if (mActivity != null && !mActivity.isFinishing()) {
            // Dismiss the progress dialog
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        if (mActivity != null) {
            // result is unboxed here; every return in doInBackground gives a non-null Integer.
            if (result > 0) {
                Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
            }
            if (mFinishCurrentActivity) {
                mActivity.finish();
            }
        }
    }

    /**
     * Creates and show the chooser between the supported applications to send the email to the destinations previously set
     */
    private void sendEmail() {
        sendEmail(null);
    }

    /**
     * A null attachment produces an empty attachment list, so the email goes out without a file.
     */
    private void sendEmail(Uri attachment) {
        if (mActivity != null) {

            // The generated subject is stored back into mSubject, so later sends from this task
            // reuse it.
            if (TextUtils.isEmpty(mSubject)) {
                mSubject = getLogsEmailSubject();
            }

            // Build the email body
            StringBuilder body = new StringBuilder();
            if (mIncludeAppInfo) {
                // Add the application info to the email body
                body.append(Utils.getPhoneHardwareDescription(true));
            }

            // The user text is preceded by HTML line breaks, so the body starts with two breaks
            // when no app info is included.
            if (!TextUtils.isEmpty(mUserText)) {
                body.append("<br/><br/>").append(mUserText);
            }

            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (attachment != null) {
                uris.add(attachment);
            }

            // The To and CC lists come from configuration and may be empty arrays.
            Intent i = IntentCreator.EmailAndSMS.openEmailSender(mActivity, true, mSubject,
                    body.toString(), uris, getDestinations(), getCCDestinations());
            mActivity.startActivity(i);
        }
    }

    /**
     * Builds the email subject from the app name, the app version and the send logs prefix
     * 
     * @return subject
     */
    private String getLogsEmailSubject() {
        // Prefix for the send logs subject
        String prefix = Utils.getPrefixSendLogs();

        // build subject
        String appName = mActivity.getString(R.string.app_name);
        String appVersion = Utils.getAppVersionName();

        // Underscores become spaces. With app name MyApp and version 1.2, the prefix DEV_ gives
        // "MyApp V1.2 DEV LOGS" and an empty prefix gives "MyApp V1.2 LOGS".
        if (!prefix.isEmpty()) {
            prefix = prefix.replace("_", " ");
        }

        return appName + " V" + appVersion + " " + prefix + "LOGS";
    }

    /**
     * Returns the addressee emails
     * 
     * @return the configured destination addresses, or an empty array
     */
    private String[] getDestinations() {
        String rawDestinations = ModuleManager.getInstance().getStringArgument("Configurations",
                "send_logs_destination_email");
        if (!TextUtils.isEmpty(rawDestinations)) {
            // Spaces are removed before splitting on commas, so "a, b" becomes the two entries a
            // and b.
            return rawDestinations.replace(" ", "").split(",");
        }

        return new String[0];
    }

    /**
     * Returns the cc emails
     * 
     * @return the configured cc addresses, or an empty array
     */
    private String[] getCCDestinations() {
        String rawDestinations = ModuleManager.getInstance().getStringArgument("Configurations",
                "send_logs_destination_email_cc");
        if (!TextUtils.isEmpty(rawDestinations)) {
            // Parses the cc key the same way getDestinations parses the To list.
            return rawDestinations.replace(" ", "").split(",");
        }

        return new String[0];
    }

    @Override
    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

}
