package com.calmetra.wmc.dialogs;

/**
 * Dialog action that also receives the text chosen in the dialog.
 */
public interface ICustomStringDialogAction extends ICustomDialogAction {

    void onSelection(String text);

}
