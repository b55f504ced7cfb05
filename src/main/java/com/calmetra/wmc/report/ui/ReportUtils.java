/*
 * Builds and shows the high priority rate and report pop up, a button dialog with a "don't show
 * again" checkbox and three buttons: cancel, rate, and report. Each button dismisses the dialog,
 * then reads the checkbox; when it is ticked, the rate_and_report_pop_up_not_show_again preference
 * is set, which ReportAlarmReceiver checks before it shows the pop up again. Only cancel with the
 * box clear schedules the next pop up alarm; rate opens the Play Store page and report opens the
 * report main screen.
 */
package com.calmetra.wmc.report.ui;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.report.ReportManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

public class ReportUtils
{
  /**
   * Show the rating dialog
   */
  public static void showSurveyDialog(final Context context)
  {
    // The checkbox view type is what makes getSelectedValue in the button handlers return the
    // "don't show again" state; the id identifies this dialog to DialogManager.
    @SuppressWarnings("SpellCheckingInspection")
    DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_HIGH)
            .dialogId("rate_and_report_pop_up_dialog_id")
            .title(context.getString(R.string.rate_and_report_activity))
            .icon(-1)
            .message(context.getString(R.string.rate_and_report_please_rate_and_give_feedback_pop_up))
            .viewType(DialogParams.ViewType.CHECKBOX)
            .componentMessage(context.getString(R.string.dialog_dont_show_again))
            .persistent(true)
            .addButton(context.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
            {
              // The dialog is dismissed before its checkbox value is read; the cast assumes
              // DialogManager built a CustomButtonDialog from these params.
              @Override
              public void onSelection(DialogFragment dialog)
              {
                // Dismiss dialog
                DialogManager.dismissDialog(dialog);

                // Retrieve checkbox value
                boolean notShowAgain = ((CustomButtonDialog) dialog).getSelectedValue();
                // Ticked: the pop up is turned off for good. Clear: the next alarm is scheduled,
                // so the pop up can come back later.
                if (notShowAgain)
                {
                  // If requested to no show popup again, persist that info
                  Preferences.putBoolean(context, "rate_and_report_pop_up_not_show_again", notShowAgain);
                }
                else
                {
                  // Schedule for next alarm
                  ReportManager.getInstance().scheduleNextPopUpAlarm();
                }
              }
            })
            .addButton(context.getString(R.string.rate_and_report_rate), CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction()
            {
              // Rating schedules no new alarm, whether or not the box is ticked.
              @Override
              public void onSelection(DialogFragment dialog)
              {
                // Dismiss dialog
                DialogManager.dismissDialog(dialog);

                // Retrieve checkbox value
                boolean notShowAgain = ((CustomButtonDialog) dialog).getSelectedValue();
                // The flag is written only when ticked; a false value is never stored, so an
                // earlier true stays in place.
                if (notShowAgain)
                {
                  // If requested to no show popup again, persist that info
                  Preferences.putBoolean(context, "rate_and_report_pop_up_not_show_again", notShowAgain);
                }

                // Open application page in Play Store
                context.startActivity(IntentCreator.Report.openPlayStore(context));
              }
            })
            .addButton(context.getString(R.string.rate_and_report_activity), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
            {
              // Like rate, this schedules no new alarm; the user goes on to the report main
              // screen.
              @Override
              public void onSelection(DialogFragment dialog)
              {
                // Dismiss dialog
                DialogManager.dismissDialog(dialog);

                // Retrieve checkbox value
                boolean notShowAgain = ((CustomButtonDialog) dialog).getSelectedValue();
                // Same persistence rule as the other buttons, using the same preference key as
                // ReportAlarmReceiver.
                if (notShowAgain)
                {
                  // If requested to no show popup again, persist that info
                  Preferences.putBoolean(context, "rate_and_report_pop_up_not_show_again", notShowAgain);
                }

                // Open report main screen
                context.startActivity(IntentCreator.Report.openReportMainScreen(context));
              }
            });

    // Create dialog
    DialogManager.createDialog(builder.build());
  }
}
