package com.calmetra.wmc.report.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class ReportIssueActivityTest {

    private ReportIssueActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        Intent intent = IntentCreator.Report.openReportIssue(RuntimeEnvironment.getApplication());
        ReportIssueActivity activity = Robolectric.buildActivity(ReportIssueActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The job: Send is offered once there is something to report, and sends it by email. */
    @Test
    public void typedIssueIsSentByEmail() throws Exception {
        ReportIssueActivity activity = open();
        assertFalse(activity.getTopActionBar().getActionView("Send").isEnabled());

        ((EditText) activity.findViewById(R.id.rate_and_report_report_issue_et_feedback)).setText("Calls drop after a minute");
        assertTrue(activity.getTopActionBar().getActionView("Send").isEnabled());

        activity.getTopActionBar().getActionView("Send").performClick();
        for (int i = 0; i < 1000 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Ticking "attach phone data" alone is enough to send, and blank text alone is not. */
    @Test
    public void attachingPhoneDataAloneEnablesSend() {
        ReportIssueActivity activity = open();
        ((EditText) activity.findViewById(R.id.rate_and_report_report_issue_et_feedback)).setText("   ");
        assertFalse(activity.getTopActionBar().getActionView("Send").isEnabled());

        ((CheckBox) activity.findViewById(R.id.rate_and_report_report_issue_cb_attach)).setChecked(true);
        assertTrue(activity.getTopActionBar().getActionView("Send").isEnabled());
    }
}
