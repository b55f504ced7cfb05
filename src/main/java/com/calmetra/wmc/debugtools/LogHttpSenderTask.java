/*
 * Posts the user's feedback text, together with app info, to a configured server as a two-part
 * multipart/form-data body on a background thread. onPreExecute shows a progress dialog.
 * doInBackground reads the URL from the Feedback module, writes the appInfo and feedback parts
 * straight to the connection and turns the HTTP status into a result. onPostExecute dismisses the
 * dialog, finishes the activity and shows a success or error toast. No device info or log files
 * are sent, unlike LogHttpReportIssueTask.
 */
package com.calmetra.wmc.debugtools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Task to send the feedback logs to the server
 * 
 */
public class LogHttpSenderTask extends AsyncTask<Void, Void, Boolean> {

    private String mFeedback;
    private ProgressDialog mProgressDialog;
    /**
     * Must be non-null when execute is called, since onPreExecute uses it without a check; it is
     * also finished in onPostExecute.
     */
    private Activity mActivity;

    /**
     * Creates a new instance of this class
     * 
     * @param feedback Message to send
     */
    public LogHttpSenderTask(Activity activity, String feedback) {
        mActivity = activity;
        mFeedback = feedback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The indeterminate dialog uses the submission message string as its text while the post
        // is in progress.
        mProgressDialog = ProgressDialog.show(mActivity,
                mActivity.getString(R.string.setting_email_logs_title),
                mActivity.getString(R.string.feedback_dialog_submission_message), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Reads send_feedback_url from the Feedback module; an empty or missing value returns
        // false before any network work.
        String sendFeedbackURL = ModuleManager.getInstance().getStringArgument(
                "Feedback", "send_feedback_url");
        ReportManagerAPI.debug("LogHttpSenderTask", "send feedback url: " + sendFeedbackURL);
        if (TextUtils.isEmpty(sendFeedbackURL)) {
            ReportManagerAPI.error("LogHttpSenderTask", "invalid url");
            return false;
        }
        // Left empty when the stored number does not parse, and the feedback is still posted with
        // an empty MSISDN line.
        String msisdn = "";
        String myNumber = ConfigurationCache.INSTANCE.getMSISDN();
        try {
            URI uri = new URI(myNumber);
            msisdn = uri.getUsername();
        } catch (Exception e) {
            ReportManagerAPI.error("LogHttpSenderTask", "error creating uri: ", e);
        }
        String appVersion = "";
        if (mActivity != null) {
            appVersion = Utils.getAppVersionName();
        }
        ReportManagerAPI.debug("LogHttpSenderTask", "msisdn: " + msisdn);
        ReportManagerAPI.debug("LogHttpSenderTask", "app version " + appVersion);

        try {
            URL url = new URL(sendFeedbackURL);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // Four-second connect and read timeouts; a timeout is thrown as an IOException, so the
            // task returns null.
            httpConn.setConnectTimeout(4000);
            httpConn.setReadTimeout(4000);
            httpConn.setRequestMethod("POST");
            httpConn.setUseCaches(true);
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            // Every delimiter written below must use this exact boundary; the final one carries
            // two trailing hyphens.
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=Boundary+0xAbCdEfGbOuNdArY");
            httpConn.setRequestProperty("Accept-Language", "en-us");
            httpConn.setRequestProperty("Accept", "*/*");
            httpConn.setRequestProperty("Connection", "keep-alive");
            httpConn.setRequestProperty("User-Agent",
                    "joyn%20v2/1.0.0 CFNetwork/711.1.12 Darwin/13.4.0");

            PrintWriter writer = new PrintWriter(httpConn.getOutputStream(), false);
            writer.write("\r\n");
            writer.write("--Boundary+0xAbCdEfGbOuNdArY");
            writer.write("\r\n");
            writer.write("Content-Disposition: form-data; name=\"appInfo\";");
            writer.write("\r\n");
            writer.write("Content-Type: text/plain");
            writer.write("\r\n");
            writer.write("\r\n");
            // The app info lines are written inline in the same layout that
            // LogHttpReportIssueTask.writesAppInfo uses.
            writer.write("MSISDN: " + msisdn);
            writer.write("\r\n");
            writer.write("App Version: " + appVersion);
            writer.write("\r\n");
            writer.write("OS Name: Android");
            writer.write("\r\n");

            writer.write("--Boundary+0xAbCdEfGbOuNdArY");
            writer.write("\r\n");
            writer.write("Content-Disposition: form-data; name=\"feedback\";");
            writer.write("\r\n");
            writer.write("Content-Type: text/plain");
            writer.write("\r\n");
            writer.write("\r\n");
            writer.write(mFeedback);
            writer.write("\r\n");
            // The closing delimiter ends the body. Closing the writer closes the request stream,
            // after which the response code is read.
            writer.write("--Boundary+0xAbCdEfGbOuNdArY--");
            writer.flush();
            writer.close();
            httpConn.connect();
            int responseCode = httpConn.getResponseCode();
            String messageResponse = httpConn.getResponseMessage();
            ReportManagerAPI.debug("LogHttpSenderTask", "response code: " + responseCode);
            ReportManagerAPI.debug("LogHttpSenderTask", "message response: " + messageResponse);

            // Only HTTP 200 is success; every other status gives false.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    ReportManagerAPI.debug("LogHttpSenderTask", "post success");
                    return true;

                default:
                    ReportManagerAPI.debug("LogHttpSenderTask", "error posting logs");
                    return false;
            }
        } catch (MalformedURLException e) {
            ReportManagerAPI.error("LogHttpSenderTask", "invalid url " + sendFeedbackURL, e);
            return null;
        } catch (IOException e) {
            ReportManagerAPI.error("LogHttpSenderTask", "error sending feedback to url "
                    + sendFeedbackURL, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // Dismiss the progress dialog
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (mActivity != null) {
            String message;
            // Only a true result selects the success message; false and null both show the error
            // text.
            if (success != null && success) {
                message = mActivity.getString(R.string.feedback_dialog_submission_message);
            } else {
                message = mActivity.getString(R.string.feedback_dialog_submission_error);
            }
            // The activity is finished before the toast, which still takes it as its context.
            mActivity.finish();

            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

}
