/*
 * Runs DebugToolsManager.getInstance().extractAppInfo off the main thread as an AsyncTask.
 * onPreExecute shows a progress dialog on the main thread, and onPostExecute dismisses it and
 * shows a long toast naming the folder from getPcapsPath. The dialog is built from the activity
 * passed in, and getProgressDialog returns null until onPreExecute has run.
 */
package com.calmetra.wmc.debugtools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;

import it.fastweb.tryllo.R;

public class ExtractAppInfoTask extends AsyncTask<Void, Void, Void> implements IDebugTask {

    private Activity mActivity;

    private ProgressDialog mProgressDialog;

    public ExtractAppInfoTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Progress Dialog
        mProgressDialog = ProgressDialog.show(mActivity,
                "",
                mActivity.getString(R.string.setting_external_extracting_application_info));
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        DebugToolsManager.getInstance().extractAppInfo();

        return null;
    }

    /**
     * Dismissal is skipped while the activity is finishing, but the message and toast still use
     * that activity.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Hide progress dialog
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        // Build message
        String message = mActivity.getString(R.string.setting_external_info_extracted, DebugToolsManager.getInstance().getPcapsPath());

        // Show toast
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();

        // Debug
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                "LogSenderTask",
                message);
    }

    @Override
    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }
}
