/*
 * Declares the single operation that schedules the next report pop-up alarm.
 */
package com.calmetra.wmc.report;

public abstract interface IReportManager
{
    void scheduleNextPopUpAlarm();
}
