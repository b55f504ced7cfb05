package com.calmetra.wmc.report.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.report.ReportManager;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

/**
 * Decides what to do with the rating popup each time its alarm fires. Once the user has ticked
 * "don't show again", it only logs.
 */
public class ReportAlarmReceiver extends BroadcastReceiver
{
  /**
   * Branch order matters. A visible settings screen always defers to the next alarm, even in the
   * foreground. In the foreground during a VoIP call, nothing is shown, stored or rescheduled.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ReportAlarmReceiver", "report alarm fired!");

    // Only the survey dialog writes this flag, and only as true. Once it is set, every later alarm
    // stops here without rescheduling.
    if (!Preferences.getBoolean(context, "rate_and_report_pop_up_not_show_again", false))
    {
      // User has not "do not show again" flag activated, so we can decide if
      // show or not the rating popup in the following situations:
      // 1- Settings are showing, so:
      //  - in this situation don't show the popup now, but wait for the next
      //    popup alarm;
      //
      // 2- App in background:
      //  - in this situation the popup will be shown next time user opens the app;
      //
      // 3- App in foreground, so:
      //  - in this situation verify if use is in a call, if that's the case don't
      //    show the popup now, on the other hand, show the popup;

      // Check if application settings are showing
      if (Utils.isActivityRunning(SettingsListActivity.class))
      {
        // Reschedule for next alarm
        ReportManager.getInstance().scheduleNextPopUpAlarm();

        // Log stuff
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ReportAlarmReceiver",
                "report is currently being taken, scheduleNextAlarm");
      }
      // Check if application is in the background
      else if (!Utils.isApplicationShown())
      {
        // Set popup to be shown next time user opens the app
        Preferences.putBoolean(context, "rate_pop_up_show", true);

        // Log stuff
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ReportAlarmReceiver",
                "App in background, show popup next time app opens");
      }
      else
      {
        // Check if user is in a VoIP call
        if (!CallsManager.getInstance().isOnVoipCall())
        {
          // Show popup
          ReportUtils.showSurveyDialog(context);

          // Log stuff
          ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ReportAlarmReceiver",
                  "App in foreground, show popup");
        }
      }
    }
  }
}
