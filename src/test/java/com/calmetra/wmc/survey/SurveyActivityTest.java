package com.calmetra.wmc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    /** The job: the survey moves to the next question only once the current one is answered. */
    @Test
    public void nextQuestionNeedsAnAnswer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SurveyViewPager pager = (SurveyViewPager) activity.findViewById(R.id.survey_question_vp);
        ActionBar navigation = (ActionBar) activity.findViewById(R.id.action_bar_survey_navigation);

        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.survey_bullets)).getChildCount());
        assertEquals(0, pager.getCurrentItem());

        navigation.getActionView("Next").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.survey_answer_question), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());

        CompoundButton eight = (CompoundButton) ((LinearLayout) pager.findViewById(R.id.ll_nps)).getChildAt(7)
                .findViewById(R.id.survey_rating_star);
        eight.setChecked(true);
        navigation.getActionView("Next").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((LinearLayout) activity.findViewById(R.id.survey_bullets)).getChildAt(1).isSelected());
    }
}
