/*
 * Gives the app one lazily created report manager and registers its settings keys. getInstance
 * builds a ReportManagerImpl on first use.
 */
package com.calmetra.wmc.report;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.SettingsManager;

/**
 * Facade for the report manager
 */
@KeepProguard
public class ReportManager
{
    private static volatile IReportManager sInstance = null;

    public static IReportManager getInstance()
    {
        // Double-checked locking on a volatile field creates one instance and publishes it fully
        // built to other threads.
        if (sInstance == null) {
            synchronized (ReportManager.class) {
                if (sInstance == null) {
                    sInstance = new ReportManagerImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * Binds the three report-related keys in SettingsManager.
     */
    public static void bindSettings()
    {
        SettingsManager.getInstance().bindSetting("report_rate");
        SettingsManager.getInstance().bindSetting("setting_send_report");
        SettingsManager.getInstance().bindSetting("setting_report_issue");
    }
}
