package com.calmetra.wmc.report.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class SendFeedbackActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    /** The job: feedback can be sent once it holds text. */
    @Test
    public void feedbackWithTextCanBeSent() {
        SendFeedbackActivity activity = Robolectric.buildActivity(SendFeedbackActivity.class,
                IntentCreator.Report.openSendFeedback(RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getTopActionBar().getActionView("Send").isEnabled());

        ((EditText) activity.findViewById(R.id.report_et_user_input)).setText("Nice app");
        assertTrue(activity.getTopActionBar().getActionView("Send").isEnabled());
    }

    /** The rate and report screen opens with its list of choices. */
    @Test
    public void rateAndReportScreenOpens() {
        ReportRateActivity activity = Robolectric.buildActivity(ReportRateActivity.class,
                IntentCreator.Report.openReportMainScreen(RuntimeEnvironment.getApplication())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.rate_and_report_lv_settings) != null);
    }
}
