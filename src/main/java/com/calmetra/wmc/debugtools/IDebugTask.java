/*
 * Exposes the progress dialog a debug task shows, so other code can reach it.
 */
package com.calmetra.wmc.debugtools;

import android.app.ProgressDialog;

public interface IDebugTask {

    ProgressDialog getProgressDialog();
}
