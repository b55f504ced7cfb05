package com.calmetra.wmc.faq;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.report.ui.ReportIssueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    /** More > More > FAQ lists the questions, and a tap on one opens its answer. */
    @Test
    public void questionsAreListedAndOpenTheirAnswers() {
        Host.start();
        ShellSteps.openSettings("More", "FAQ");
        assertTrue(Host.top() instanceof FAQActivity);
        String answer = "In a chat, tap Share and choose Location. Send your current position or pick a place on the map.";
        assertNull(Host.find(answer));

        UserSteps.tap("How do I share my location?");
        assertNotNull(Host.find(answer));

        // The answer on reporting names the rows as they read: FAQ sits beside Report an issue
        UserSteps.tap("How do I report a problem?");
        assertNotNull(Host.find("Open the More tab, then More, and choose Report an issue. Describe the problem and tap Send."));
        Host.top().onBackPressed();
        Host.settle();
        assertTrue(ShellSteps.tap("Report an issue") instanceof ReportIssueActivity);
    }
}
