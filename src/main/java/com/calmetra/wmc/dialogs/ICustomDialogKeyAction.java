/*
 * Callback that receives key events for a dialog fragment and returns a boolean.
 */
package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public interface ICustomDialogKeyAction {

    boolean onKey(DialogFragment dialog, int keyCode, KeyEvent event);

}
