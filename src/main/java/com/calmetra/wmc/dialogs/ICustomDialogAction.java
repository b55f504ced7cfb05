package com.calmetra.wmc.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Action run when a dialog's button or menu item is chosen, with the dialog fragment it belongs to.
 */
public interface ICustomDialogAction {

    void onSelection(DialogFragment dialog);

}
