/*
 * Shows the survey invitation dialog and keeps a reminder for it scheduled through AlarmManager.
 * The dialog's No button either stores the don't-show-again flag from its checkbox or calls
 * ScheduleNextPopUpAlarm to book the next reminder. Yes stores the flag if it is checked and then
 * opens SurveyActivity. ScheduleNextPopUpAlarm reads an hour interval from the Survey module
 * argument, reuses a stored future date or computes a new one, arms a broadcast to
 * SurveyAlarmReceiver and saves the date back. The preference keys survey_pop_up_not_show_again
 * and survey_pop_up_next_schedule_date are the state both methods share.
 */
package com.calmetra.wmc.survey;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.util.Calendar;

public class SurveyUtils {

    /**
     * Builds a medium-priority, persistent button dialog with a don't-show-again checkbox and
     * hands it to DialogManager. Both button callbacks capture mContext and use it later for
     * preferences and for starting the activity.
     */
    public static void showSurveyDialog(final Context mContext) {

        final DialogParams popUpDialog = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("survey_pop_up_dialog_id")
                .title(mContext.getString(R.string.survey))
                .message(mContext.getString(R.string.survey_pop_up_timer_message))
                .viewType(DialogParams.ViewType.CHECKBOX)
                .componentMessage(mContext.getString(R.string.dialog_dont_show_again))
                .persistent(true)
                .addButton(mContext.getString(R.string.dialog_no), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment customDialogFragment) {
                                DialogManager.dismissDialog(customDialogFragment);
                                // The cast assumes the fragment passed back is the
                                // CustomButtonDialog that holds the checkbox value.
                                boolean notShowAgain = ((CustomButtonDialog) customDialogFragment).getSelectedValue();
                                // Declining with the box checked ends the reminders for good.
                                // Declining without it only postpones them by one more interval.
                                if (notShowAgain) {
                                    Preferences.putBoolean(mContext, "survey_pop_up_not_show_again",
                                            notShowAgain);
                                } else {
                                    // Schedule next alarm
                                    SurveyUtils.ScheduleNextPopUpAlarm(mContext);
                                }
                            }
                        })
                .addButton(mContext.getString(R.string.dialog_yes), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment customDialogFragment) {
                                DialogManager.dismissDialog(customDialogFragment);
                                boolean notShowAgain = ((CustomButtonDialog) customDialogFragment).getSelectedValue();
                                // Accepting never schedules another reminder, whatever the
                                // checkbox says. The flag is stored only when the box is checked.
                                if (notShowAgain) {
                                    Preferences.putBoolean(mContext, "survey_pop_up_not_show_again",
                                            notShowAgain);
                                }
                                Intent intent = new Intent(mContext, SurveyActivity.class);
                                // NEW_TASK is needed to start an activity when mContext is not an
                                // Activity context.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        }).build();

        DialogManager.createDialog(popUpDialog);
    }

    /**
     * Does nothing once the don't-show-again flag is set, so every path that sets the flag also
     * stops future scheduling.
     */
    public static void ScheduleNextPopUpAlarm(Context mContext) {

        // If users selected to not show it ever again, do not schedule another
        boolean notShowAgain = Preferences.getBoolean(mContext, "survey_pop_up_not_show_again",
                false);
        if (!notShowAgain) {
            // Read from appmodules the timer in hours to schedule notification
            String sheduleTimer = ModuleManager.getInstance().getStringArgument(
                    "Survey", "survey_pop_up_timer");
            float popupTime;
            try {
                popupTime = Float.parseFloat(sheduleTimer);
            } catch (NumberFormatException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "SurveyUtils",
                        "Error reading shedule timer from appmodules: " + e.toString());
                // An unreadable timer turns reminders off permanently by setting the same flag
                // that the user's checkbox sets.
                Preferences.putBoolean(mContext, "survey_pop_up_not_show_again", true);
                return;
            }
            // Converts hours to milliseconds: 24 gives 1000 × 24 × 3600 = 86,400,000. The
            // float-to-int cast saturates, so every interval above about 596.5 hours becomes
            // Integer.MAX_VALUE, roughly 24.8 days.
            int popupTimeMillis = (int) (1000.0F * popupTime * 3600.0F);

            // Check if schedule exist or if it has expired
            long nextScheduleDateMillis = Preferences.getLong(mContext,
                    "survey_pop_up_next_schedule_date", 0L);

            // Set new alarm if no schedule
            if (nextScheduleDateMillis < System.currentTimeMillis()) {
                // Only a missing (0) or already past date is replaced. Calling this again before
                // the alarm fires therefore re-arms the same time instead of pushing it out by
                // another interval.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.add(Calendar.MILLISECOND, popupTimeMillis);
                nextScheduleDateMillis = cal.getTimeInMillis();
            }

            // Schedule Pop Up Alarm

            // Create intent
            Intent intent = new Intent(mContext, SurveyAlarmReceiver.class);
            // Request code 0 and the same explicit intent give the same PendingIntent each time,
            // so AlarmManager.set replaces any earlier reminder rather than adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Schedule
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device. The broadcast is delivered
            // once the device is next awake.
            alarmManager.set(AlarmManager.RTC, nextScheduleDateMillis, pendingIntent);

            // Save scheduled time
            Preferences.putLong(mContext, "survey_pop_up_next_schedule_date",
                    nextScheduleDateMillis);
        }
    }
}
