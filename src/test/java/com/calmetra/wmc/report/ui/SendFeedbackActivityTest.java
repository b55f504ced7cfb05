package com.calmetra.wmc.report.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.media.MediaSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendFeedbackActivityTest {

    /**
     * When the rating popup's time comes (the app sets its alarm once registered), Rate
     * and report > Send feedback sends the typed feedback by email.
     */
    @Test
    public void feedbackFromTheRatingPopupIsSentByEmail() throws Exception {
        Host.start();
        UserSteps.alarmGoesOff();
        UserSteps.tap("Rate and report");
        SendFeedbackActivity screen = (SendFeedbackActivity) UserSteps.tap("Send feedback");
        UserSteps.typeInto(screen.findViewById(it.fastweb.tryllo.R.id.report_et_user_input), "Nice app");
        UserSteps.tap(screen.getTopActionBar().getActionView("Send"));
        UserSteps.tap("Email");
        MediaSteps.waitFor(() -> !(Host.top() instanceof SendFeedbackActivity)); // the task mails, then closes the screen

        List<Intent> sent = Host.startedElsewhere();
        Intent email = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Send feedback: Tryllo v1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Nice app", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
    }
}
