/*
 * Scans the file manager's root for folders on a background thread, then asks the adapter to
 * refresh its content on the UI thread. The folder list it returns is only logged by its size.
 */
package com.calmetra.wmc.filebrowser;

import android.app.Activity;
import android.os.AsyncTask;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.ArrayList;

/**
 * Scans the file manager's root for the folders to show in gallery mode, off the UI thread, then
 * refreshes the adapter.
 */
public class ScanFilesTask extends AsyncTask<Void, Void, ArrayList<String>> {

    private Activity mActivity;
    private FileManager mFileManager;
    private FileBrowserAdapter mAdapter;

    public ScanFilesTask(Activity activity, FileManager fileManager, FileBrowserAdapter adapter) {
        mActivity = activity;
        mFileManager = fileManager;
        mAdapter = adapter;
    }

    @Override
    protected ArrayList<String> doInBackground(Void... params) {
        return mFileManager.scanFolders(mFileManager.getRootPath());
    }

    @Override
    protected void onPostExecute(ArrayList<String> folders) {
        ReportManagerAPI.debug("ScanFilesTask", "onPostExecute. folders=" + folders.size());
        // Stops there when the screen is missing or finishing, so the adapter of a closing screen
        // is not refreshed.
        if (mActivity == null || mActivity.isFinishing() || mAdapter == null) {
            return;
        }
        mAdapter.updateContent();
    }
}
