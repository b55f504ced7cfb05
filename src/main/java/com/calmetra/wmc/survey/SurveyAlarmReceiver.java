/*
 * Decides what to do when the survey alarm fires, based on stored preferences and app state.
 * Nothing happens once the not-show-again flag is set; if SurveyActivity is already running, the
 * next pop-up alarm is scheduled instead. If the app is in the background, a survey_pop_up_show
 * flag is stored for later; if it is in the foreground, the dialog is shown unless a VoIP call is
 * active.
 */
package com.calmetra.wmc.survey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

public class SurveyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "SurveyAlarmReceiver", "feedback survey alarm fired!");
        // SurveyActivity's Done action sets this flag, so a finished survey stops all later
        // pop-ups.
        boolean userNeverWantsToBotherMeAgain = Preferences.getBoolean(context, "survey_pop_up_not_show_again", false);
        if (!userNeverWantsToBotherMeAgain) {
            // check if a feedback is already in progress
            if (Utils.isActivityRunning(SurveyActivity.class)) {
                //Schedule alarm for the next day
                SurveyUtils.ScheduleNextPopUpAlarm(context);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "SurveyAlarmReceiver", "survey is currently being taken, scheduleNextAlarm");
            } else {
                if (!Utils.isApplicationShown()) {
                    // Only the flag is stored here, with no dialog shown and no new alarm
                    // scheduled.
                    Preferences.putBoolean(context, "survey_pop_up_show", true);
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "SurveyAlarmReceiver", "App in background, show popup next time app opens");
                } else {
                    // During a VoIP call the dialog is skipped, and this branch stores no flag.
                    if (!CallsManager.getInstance().isOnVoipCall()) {
                        SurveyUtils.showSurveyDialog(context);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "SurveyAlarmReceiver", "App in foreground, show popup");
                    }
                }
            }
        }

    }
}
