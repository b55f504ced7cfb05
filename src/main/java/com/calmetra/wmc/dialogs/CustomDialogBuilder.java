/*
 * Maps the dialog type in DialogParams to the matching CustomDialogFragment subclass and logs each
 * creation at debug level. Only the popup dialog receives the adapter and the item-click listener;
 * every other type ignores them, and unmatched types fall back to the plain base fragment.
 */
package com.calmetra.wmc.dialogs;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dortatra.wcl.ReportManagerAPI;

public class CustomDialogBuilder {

    /**
     * Creates a new customized dialog
     *
     * @param dialogParams The dialog parameters
     * @return A customized dialog
     */
    public static CustomDialogFragment createCustomDialog(DialogParams dialogParams) {
        // Passes no adapter or listener, which only the popup type would use.
        return createCustomDialog(dialogParams, null, null);
    }

    /**
     * Creates a new customized dialog
     *
     * @param dialogParams The dialog parameters
     * @return A customized dialog
     */
    public static CustomDialogFragment createCustomDialog(DialogParams dialogParams, BaseAdapter adapter, AdapterView.OnItemClickListener onItemClickListener) {
        // The type is read for the log before the switch, so dialogParams must be non-null.
        String log = "Creating new dialog. Type=" + dialogParams.getDialogType();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CustomDialogBuilder", log);
        CustomDialogFragment cdf = null;
        // Every call builds a new fragment, and nothing is cached or reused.
        switch (dialogParams.getDialogType()) {
            case DIALOG_BUTTONS:
                cdf = new CustomButtonDialog(dialogParams);
                break;
            case DIALOG_LIST:
                cdf = new CustomListDialog(dialogParams);
                break;
            case DIALOG_GRID:
                cdf = new CustomGridDialog(dialogParams);
                break;
            case DIALOG_POPUP:
                cdf = new CustomPopupDialog(dialogParams, adapter, onItemClickListener);
                break;
            case DIALOG_SUBMENU:
                cdf = new CustomSubMenuDialog(dialogParams);
                break;
            case DIALOG_RESIZE:
                cdf = new CustomResizeDialog(dialogParams);
                break;
            case DIALOG_TERMS:
                cdf = new CustomTermsDialog(dialogParams);
                break;
            case DIALOG_LOGIN_ACS:
                cdf = new CustomLoginACSDialog(dialogParams);
                break;
            // The plain fragment shows only the shared layout with its title and background.
            default:
                cdf = new CustomDialogFragment(dialogParams);
                break;
        }

        return cdf;
    }
}
