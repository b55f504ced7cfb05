/*
 * Schedules the alarm that later delivers a broadcast to ReportAlarmReceiver for the
 * rate-and-report pop-up. scheduleNextPopUpAlarm reads a stop flag and a stored due time from
 * preferences, and the delay in hours from module configuration. It then sets one RTC alarm and
 * stores the due time, so later calls reuse that time while it is still in the future.
 */
package com.calmetra.wmc.report;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.report.ui.ReportAlarmReceiver;
import com.calmetra.wmc.utils.Preferences;

import java.util.Calendar;

/**
 * Handles Report Rate and Average Issue
 */
public class ReportManagerImpl implements IReportManager
{
    private Context mContext;

    public ReportManagerImpl()
    {
        // Application context, so this long-lived instance holds no activity.
        mContext = WmcApplication.getContext();
    }

    /**
     * Schedule an alarm to trigger the show of the dialog.
     */
    @Override
    public void scheduleNextPopUpAlarm()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ReportManager", "Scheduling next report popup alarm");

        // Once this flag is true, no later call schedules anything.
        boolean notShowAgain = Preferences.getBoolean(mContext, "rate_and_report_pop_up_not_show_again", false);

        if(!notShowAgain)
        {
            String sheduleTimer = ModuleManager.getInstance().getStringArgument("RateAndReport", "rate_and_report_pop_up_timer");

            float timerHours;
            try
            {
                timerHours = Float.parseFloat(sheduleTimer);
            }
            catch (NumberFormatException nfe)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "ReportManager", "Error reading shedule timer from appmodules: " + nfe.toString());
                // A non-numeric timer sets the stop flag, which disables the pop-up for good
                // instead of retrying on the next call.
                Preferences.putBoolean(mContext, "rate_and_report_pop_up_not_show_again", true);
                return;
            }


            // Hours become milliseconds; for example "24" gives 86,400,000 and "0.5" gives
            // 1,800,000.
            int timerMillis = (int)(1000.0f * timerHours * 3600.0f);

            // Defaults to 0 when never stored, which is in the past, so the first call always
            // computes a new date.
            long nextScheduleDateMillis = Preferences.getLong(mContext, "rate_and_report_pop_up_next_schedule_date", 0L);

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ReportManager", "nextScheduleDateMillis: " + nextScheduleDateMillis);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ReportManager", "currentTimeMillis: " + System.currentTimeMillis());

            // A stored date still in the future is kept, so repeated calls do not push the pop-up
            // further out.
            if (nextScheduleDateMillis < System.currentTimeMillis())
            {
                // Get the current date
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // Set time in milliseconds
                cal.add(Calendar.MILLISECOND, timerMillis);
                // The result equals the current time plus the timer, e.g. now plus 86,400,000 ms
                // for 24 hours.
                nextScheduleDateMillis = cal.getTimeInMillis();
            }

            Intent intent = new Intent(mContext, ReportAlarmReceiver.class);
            // The same intent and request code give the same PendingIntent each time, so setting
            // it again replaces the earlier alarm instead of adding one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            // RTC alarms do not wake a sleeping device; the broadcast arrives when the device is
            // next awake after the due time.
            alarmManager.set(AlarmManager.RTC, nextScheduleDateMillis, pendingIntent);

            // Stored so the next call reuses this date while it lies in the future.
            Preferences.putLong(mContext, "rate_and_report_pop_up_next_schedule_date", nextScheduleDateMillis);
        }
    }
}
