/*
 * Opens Settings > More with Host and ShellSteps, acts on the report screen through UserSteps, and
 * inspects the intents the app hands to other apps. Sending is checked by unwrapping the email
 * intent from the last started intent. Another test covers when the Send action is enabled, and
 * one covers the Rate entry's store link.
 */
package com.calmetra.wmc.report.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.ShellSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportIssueActivityTest {

    /**
     * Each test starts its own app, so this helper starts it before navigating.
     */
    private static ReportIssueActivity openReportIssue() {
        Host.start();
        return (ReportIssueActivity) ShellSteps.openSettings("More", "Report an issue");
    }

    /** Settings > Report issue sends the typed issue by email, the app's logs attached. */
    @Test
    public void typedIssueIsSentByEmailWithTheLogs() {
        ReportIssueActivity screen = openReportIssue();
        UserSteps.typeInto(screen.findViewById(it.fastweb.tryllo.R.id.rate_and_report_report_issue_et_feedback), "Calls drop after a minute");
        // Without this the email would carry no attachment for the checks below.
        UserSteps.tap("Attach phone data and logs");
        UserSteps.tap(screen.getTopActionBar().getActionView("Send"));
        UserSteps.tap("Email");

        List<Intent> sent = Host.startedElsewhere();
        // The last started intent is a chooser; the email itself is wrapped in its EXTRA_INTENT
        // extra.
        Intent email = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        // SEND_MULTIPLE, not SEND, because attachments travel as a list in EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Calls drop after a minute"));
        List<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only the first attachment is checked, and only for a non-empty file.
        assertTrue(new File(attached.get(0).getPath()).length() > 0);
        assertTrue(screen.isFinishing());
    }

    /** Settings > More > Rate the app, beside Report an issue, opens the app's page in the store. */
    @Test
    public void rateOpensTheStorePage() {
        Host.start();
        ShellSteps.openSettings("More", "Rate the app");

        List<Intent> sent = Host.startedElsewhere();
        // The store page is opened by a market URI carrying the app's package name.
        assertEquals("market://details?id=it.fastweb.tryllo", sent.get(sent.size() - 1).getDataString());
    }

    /** Send needs something to report: text that is more than blanks, or the phone data. */
    @Test
    public void sendNeedsTextOrPhoneData() {
        ReportIssueActivity screen = openReportIssue();
        // Blanks alone count as no text, so Send stays disabled.
        UserSteps.typeInto(screen.findViewById(it.fastweb.tryllo.R.id.rate_and_report_report_issue_et_feedback), "   ");
        assertFalse(screen.getTopActionBar().getActionView("Send").isEnabled());

        // Phone data is enough to report on its own, even with blank text.
        UserSteps.tap("Attach phone data and logs");
        assertTrue(screen.getTopActionBar().getActionView("Send").isEnabled());
    }
}
