/*
 * Posts an issue report to a configured server as a multipart/form-data body on a background
 * thread, with an optional zip of the app logs. onPreExecute shows a progress dialog on the UI
 * thread. doInBackground reads the URL from the module configuration, derives the user's number
 * and the app version, writes the appInfo, deviceInfo and issueReport parts and then the optional
 * logs part, and turns the HTTP status into a result. onPostExecute closes the dialog, finishes
 * the activity and shows a toast chosen by that result. The helper methods write to the same
 * PrintWriter, or to its underlying OutputStream for the zip, so the parts must be written and
 * flushed in the order doInBackground calls them.
 */
package com.calmetra.wmc.debugtools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Task to send the issue report to the server
 * 
 */
public class LogHttpReportIssueTask extends AsyncTask<Void, Void, Boolean> {

    private String mFeedback;
    private ProgressDialog mProgressDialog;
    /**
     * When true, a fourth part holding the zipped logs is written after the issueReport part.
     */
    private boolean mAttachLogs;
    /**
     * Used for the dialog, the string resources and the display metrics, and it is finished in
     * onPostExecute. onPreExecute calls it without a null check, so it must be non-null when
     * execute is called.
     */
    private Activity mActivity;

    /**
     * Creates a new instance of this class
     * 
     * @param feedback Message to send
     */
    public LogHttpReportIssueTask(Activity activity, String feedback, boolean attachLogs) {
        mActivity = activity;
        mFeedback = feedback;
        mAttachLogs = attachLogs;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The last argument makes the dialog indeterminate; onPostExecute dismisses it only if it
        // is still showing.
        mProgressDialog = ProgressDialog.show(mActivity,
                mActivity.getString(R.string.setting_email_logs_title),
                mActivity.getString(R.string.setting_external_compressing_logs), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The target comes from the send_feedback_issue_url argument of the Feedback module; an
        // empty or missing value ends the task with false before any network work.
        String sendFeedbackIssueURL = ModuleManager.getInstance().getStringArgument(
                "Feedback", "send_feedback_issue_url");
        ReportManagerAPI.debug("LogHttpReportIssueTask", "send feedback issue url: "
                + sendFeedbackIssueURL);
        if (TextUtils.isEmpty(sendFeedbackIssueURL)) {
            ReportManagerAPI.error("LogHttpReportIssueTask", "invalid url");
            return false;
        }
        // msisdn stays empty if the stored number cannot be parsed, and the report is still sent
        // with an empty MSISDN line.
        String msisdn = "";
        String myNumber = ConfigurationCache.INSTANCE.getMSISDN();
        try {
            URI uri = new URI(myNumber);
            msisdn = uri.getUsername();
        } catch (Exception e) {
            ReportManagerAPI.error("LogHttpReportIssueTask",
                    "error creating uri. mynumber: '" + myNumber + "'");
        }
        String appVersion = "";
        // The version is read only when an activity was given; otherwise the App Version line is
        // sent empty.
        if (mActivity != null) {
            appVersion = Utils.getAppVersionName();
        }
        ReportManagerAPI.debug("LogHttpReportIssueTask", "msisdn: " + msisdn);
        ReportManagerAPI.debug("LogHttpReportIssueTask", "app version " + appVersion);

        try {
            URL url = new URL(sendFeedbackIssueURL);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts are four seconds each; a timeout is thrown as an
            // IOException, so the task returns null.
            httpConn.setConnectTimeout(4000);
            httpConn.setReadTimeout(4000);
            httpConn.setRequestMethod("POST");
            httpConn.setUseCaches(true);
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            // Every delimiter written below must match this boundary exactly; the closing
            // delimiter adds two trailing hyphens.
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=Boundary+0xAbCdEfGbOuNdArY");
            httpConn.setRequestProperty("Accept-Language", "en-us");
            httpConn.setRequestProperty("Accept", "*/*");
            httpConn.setRequestProperty("Connection", "keep-alive");
            httpConn.setRequestProperty("User-Agent",
                    "joyn%20v2/1.0.0 CFNetwork/711.1.12 Darwin/13.4.0");

            // The raw stream is kept so the zip bytes can be written without the writer's
            // character encoding. The writer must be flushed before each raw write so that text
            // and binary stay in order.
            OutputStream outStream = httpConn.getOutputStream();
            PrintWriter writer = new PrintWriter(outStream, false);
            // A CRLF comes before the first delimiter; multipart parsing treats anything before
            // the first delimiter as preamble.
            writer.write("\r\n");
            writer.write("--Boundary+0xAbCdEfGbOuNdArY");
            writer.write("\r\n");
            writer.write("Content-Disposition: form-data; name=\"appInfo\";");
            writer.write("\r\n");
            writer.write("Content-Type: text/plain");
            writer.write("\r\n");
            writer.write("\r\n");
            // writesAppInfo ends its last line with CRLF, so the next delimiter starts on its own
            // line.
            writesAppInfo(writer, msisdn, appVersion);

            writer.write("--Boundary+0xAbCdEfGbOuNdArY");
            writer.write("\r\n");
            writer.write("Content-Disposition: form-data; name=\"deviceInfo\";");
            writer.write("\r\n");
            writer.write("Content-Type: text/plain");
            writer.write("\r\n");
            writer.write("\r\n");
            // Reading the display metrics needs a Context: the activity if one was given,
            // otherwise the application context.
            Context context;
            if (mActivity != null) {
                context = mActivity;
            } else {
                context = WmcApplication.getContext();
            }
            writeDeviceInfo(writer, context);

            // writeDeviceInfo already ends with CRLF, so these two add blank lines at the end of
            // the deviceInfo content.
            writer.write("\r\n");
            writer.write("\r\n");
            writer.write("--Boundary+0xAbCdEfGbOuNdArY");
            writer.write("\r\n");
            writer.write("Content-Disposition: form-data; name=\"issueReport\";");
            writer.write("\r\n");
            writer.write("Content-Type: text/plain");
            writer.write("\r\n");
            writer.write("\r\n");
            writer.write(mFeedback);
            writer.write("\r\n");
            // Flushed so that every text part reaches the stream before the optional binary part.
            writer.flush();

            // send logs
            if (mAttachLogs) {
                writer.write("--Boundary+0xAbCdEfGbOuNdArY");
                writer.write("\r\n");
                writer.flush();
                writer.write("Content-Disposition: form-data; name=\"logs\"; filename=\"logs.zip\"");
                writer.write("\r\n");
                writer.write("Content-Type: application/zip");
                writer.write("\r\n");
                writer.write("\r\n");
                // This flush has to happen before writeAppLogs writes to outStream directly;
                // otherwise the buffered part headers would land after the zip bytes.
                writer.flush();
                // write the zip file
                writeAppLogs(outStream);
            }

            // The CRLF ends the last part's content, either the feedback text or the zip bytes,
            // before the closing delimiter.
            writer.write("\r\n");
            writer.write("--Boundary+0xAbCdEfGbOuNdArY--");
            writer.flush();
            // Closing the writer also closes the request body stream, which completes the request
            // before the response is read.
            writer.close();
            // getOutputStream has already opened the connection, so getResponseCode is the call
            // that waits for the server's reply.
            httpConn.connect();
            int responseCode = httpConn.getResponseCode();
            String messageResponse = httpConn.getResponseMessage();
            ReportManagerAPI.debug("LogHttpReportIssueTask", "response code: " + responseCode);
            ReportManagerAPI.debug("LogHttpReportIssueTask", "message response: " + messageResponse);

            // Only HTTP 200 counts as success; every other status, including other 2xx codes,
            // gives false.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    ReportManagerAPI.debug("LogHttpReportIssueTask", "post success");
                    return true;

                default:
                    ReportManagerAPI.debug("LogHttpReportIssueTask", "error posting logs");
                    return false;
            }
        } catch (MalformedURLException e) {
            ReportManagerAPI.error("LogHttpReportIssueTask", "invalid url "
                    + sendFeedbackIssueURL, e);
            return null;
        } catch (IOException e) {
            ReportManagerAPI.error("LogHttpReportIssueTask", "error sending feedback to url "
                    + sendFeedbackIssueURL, e);
            return null;
        }
    }

    /**
     * Write the application logs
     * 
     * @param outStream OutputStream to write the bytes
     */
    private void writeAppLogs(OutputStream outStream) {
        // A null stream is only logged, so the logs part then goes out with headers and no
        // content.
        if (outStream == null) {
            ReportManagerAPI.error("LogHttpReportIssueTask", "null output stream");
        } else {
            try {
                // Only a SUCCESS result leads to an upload; every other result leaves the logs
                // part empty.
                DebugToolsOperationResult operationResult = DebugToolsManager.getInstance()
                        .getFilesToCompress();
                ReportManagerAPI.debug("LogHttpReportIssueTask", "operationResult="
                        + operationResult.getCurrentOperationResult() + "; files="
                        + operationResult.getFilesList());
                switch (operationResult.getCurrentOperationResult()) {
                    case SUCCESS:
                        // The path of the returned Uri is read as the zip content; a null Uri
                        // writes nothing.
                        Uri attachment = DebugToolsManager.getInstance().getZipInfoToEmail(
                                operationResult.getFilesList());
                        if (attachment != null) {
                            File fileToSend = new File(attachment.getPath());
                            // The file is moved to logs.zip at the root of external storage. If
                            // the rename fails, the file is streamed from its original path
                            // instead.
                            boolean renameSuccess = fileToSend.renameTo(new File(Environment
                                    .getExternalStorageDirectory()
                                    + "/logs.zip"));
                            if (renameSuccess) {
                                fileToSend = new File(Environment.getExternalStorageDirectory()
                                        + "/logs.zip");
                            }
                            FileInputStream in = new FileInputStream(fileToSend);
                            // Copies in 1024-byte chunks. read returns -1 at end of file and may
                            // fill less than the buffer, so only bytesRead bytes are written each
                            // time.
                            byte[] tempBuffer = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = in.read(tempBuffer)) != -1) {
                                outStream.write(tempBuffer, 0, bytesRead);
                            }
                            outStream.flush();
                            in.close();
                            // The file is deleted after upload, whichever path it was read from.
                            fileToSend.delete();
                        }
                        break;

                    default:
                        break;
                }
            } catch (FileNotFoundException e) {
                ReportManagerAPI.error("LogHttpReportIssueTask",
                        "error uploading zip file, file not found", e);
            } catch (IOException e) {
                ReportManagerAPI.error("LogHttpReportIssueTask", "error uploading zip file", e);
            }
        }
    }

    /**
     * Write application information into the output stream
     * 
     * @param writer PrintWriter to send the output bytes to the stream
     * @param msisdn MSISDN of the user
     * @param appVersion Application Version
     */
    private void writesAppInfo(PrintWriter writer, String msisdn, String appVersion) {
        if (writer == null) {
            ReportManagerAPI.error("LogHttpReportIssueTask", "null writer");
        } else {
            // Writes three CRLF-terminated lines; for msisdn 123 and version 2.1 the part reads
            // MSISDN: 123, App Version: 2.1, OS Name: Android.
            writer.write("MSISDN: " + msisdn);
            writer.write("\r\n");
            writer.write("App Version: " + appVersion);
            writer.write("\r\n");
            writer.write("OS Name: Android");
            writer.write("\r\n");
        }
    }

    /**
     * Write device information into the output stream
     * 
     * @param writer PrintWriter to send the output bytes to the stream
     */
    private void writeDeviceInfo(PrintWriter writer, Context context) {
        if (writer == null) {
            ReportManagerAPI.error("LogHttpReportIssueTask", "null writer");
        } else {
            // Get the display metrics
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            // send device info
            writer.write("OS Version: " + Build.VERSION.SDK_INT);
            writer.write("\r\n");
            writer.write("Board: " + Build.BOARD);
            writer.write("\r\n");
            writer.write("Bootloader: " + Build.BOOTLOADER);
            writer.write("\r\n");
            writer.write("Brand: " + Build.BRAND);
            writer.write("\r\n");
            writer.write("CPU_ABI: " + CompatibilityUtils.getCpuAbi());
            writer.write("\r\n");
            writer.write("CPU_ABI2: " + CompatibilityUtils.getCpuAbi2());
            writer.write("\r\n");
            writer.write("Device: " + Build.DEVICE);
            writer.write("\r\n");
            writer.write("Display: " + Build.DISPLAY);
            writer.write("\r\n");
            writer.write("Display width: " + displayMetrics.widthPixels);
            writer.write("\r\n");
            writer.write("Display height: " + displayMetrics.heightPixels);
            writer.write("\r\n");
            writer.write("Display density dpi: " + displayMetrics.densityDpi);
            writer.write("\r\n");
            writer.write("Hardware: " + Build.HARDWARE);
            writer.write("\r\n");
            writer.write("ID: " + Build.ID);
            writer.write("\r\n");
            writer.write("Manufacter: " + Build.MANUFACTURER);
            writer.write("\r\n");
            writer.write("Model: " + Build.MODEL);
            writer.write("\r\n");
            writer.write("Serial: " + Build.SERIAL);
            writer.write("\r\n");
            writer.write("IMEI: " + PlatformService.getIMEI());
            writer.write("\r\n");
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
            // Both null (an exception) and false select the error message; only true selects the
            // submission message.
            if (success != null && success) {
                message = mActivity.getString(R.string.feedback_dialog_submission_message);
            } else {
                message = mActivity.getString(R.string.feedback_dialog_submission_error);
            }
            // The activity is finished first, and the toast still uses it as its context.
            mActivity.finish();

            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
}
