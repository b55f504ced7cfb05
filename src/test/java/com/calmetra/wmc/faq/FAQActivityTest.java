package com.calmetra.wmc.faq;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.RestSteps;
import com.calmetra.wmc.ShellSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    /** The job: Settings > Faqs lists the questions, and a tap on one opens its answer. */
    @Test
    public void questionsAreListedAndOpenTheirAnswers() {
        Host.start();
        ShellSteps.openSettings("More", "FAQ");
        assertTrue(Host.top() instanceof FAQActivity);
        String answer = "In a chat, open the attachment menu and choose Location. Send your current position or pick a place on the map.";
        assertNull(Host.find(answer));

        RestSteps.tap("How do I share my location?");
        assertNotNull(Host.find(answer));
    }
}
