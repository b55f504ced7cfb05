/*
 * Builds the low-priority two-button dialog that restarts the app guides. OK dismisses the dialog
 * and sets each AppGuideType's preference flag back to false, so those guides count as not yet
 * shown. Cancel only dismisses the dialog. The method returns the builder rather than a dialog, so
 * callers decide how to build and show it.
 */
package com.calmetra.wmc.appguide;

import android.support.v4.app.DialogFragment;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

/**
 * Class that holds utility methods regarding app guide functionality.
 */
public class AppGuideUtils {

    /**
     * Creates a dialog that handles the structure of the app guide restart functionality.
     *
     * @return {@link com.calmetra.wmc.dialogs.DialogParams.Builder}
     */
    public static DialogParams.Builder createRestartAppGuideDialog() {

        // Builder only; nothing is displayed until a caller builds and shows it.
        return new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Restart app guide")
                .title(WmcApplication.getInstance().getString(R.string.setting_reset_initial_app_guide_title))
                .message(WmcApplication.getInstance().getString(R.string.setting_reset_initial_app_guide_message))
                .addButton(WmcApplication.getInstance().getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // The dialog is dismissed before the flags are reset, so it closes even if
                        // a preference write fails.
                        DialogManager.dismissDialog(dialog);

                        // Looping over values() resets every guide type, undoing the true flags
                        // the guide screen writes when it is dismissed. A new enum constant needs
                        // its own case in getPreferenceId, otherwise this passes a null key.
                        for (AppGuideValues.AppGuideType screen : AppGuideValues.AppGuideType.values())
                            Preferences.putBoolean(WmcApplication.getContext(), screen.getPreferenceId(), false);
                    }
                })
                .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Cancel leaves every guide flag as it was.
                        DialogManager.dismissDialog(dialog);
                    }
                });
    }
}
