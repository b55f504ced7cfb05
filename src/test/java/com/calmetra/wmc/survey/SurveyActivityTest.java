package com.calmetra.wmc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.RestSteps;
import com.calmetra.wmc.components.actionbar.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.fastweb.tryllo.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    /**
     * The job: Settings > Feedback survey goes page by page, each question answered before the
     * next (an unanswered one says so and stays), and Done on the last page sends it.
     */
    @Test
    public void surveyIsAnsweredPageByPageAndSent() {
        Host.start();
        Host.click("More");
        RestSteps.tap("More");
        SurveyActivity survey = (SurveyActivity) RestSteps.tap("Feedback survey");
        ActionBar navigation = (ActionBar) survey.findViewById(R.id.action_bar_survey_navigation);
        SurveyViewPager pages = (SurveyViewPager) survey.findViewById(R.id.survey_question_vp);

        RestSteps.tap(navigation.getActionView("Next"));
        assertEquals(survey.getString(R.string.survey_answer_question), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pages.getCurrentItem());

        RestSteps.tap("8");
        RestSteps.tap(navigation.getActionView("Next"));
        RestSteps.tap("Chat");
        RestSteps.tap(navigation.getActionView("Next"));
        RestSteps.tap(RestSteps.beside("Good", R.id.survey_question_type_string_rb_entry));
        RestSteps.tap(navigation.getActionView("Next"));
        assertEquals(3, pages.getCurrentItem());

        RestSteps.tap("Done");
        assertTrue(survey.isFinishing());
    }

    /** A radio-button question is always single choice, whatever mode the file gives. */
    @Test
    public void radioButtonQuestionIsSingleChoice() {
        String xml = "<Survey><Question type=\"4\" title=\"Pick\" selectionMode=\"multiple\" allowFeedback=\"false\">"
                + "<Argument question=\"A\" mutex=\"false\" /></Question></Survey>";
        Survey survey = SurveyXmlParser.readXmlSurvey(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(SurveyBaseQuestion.SelectionMode.SINGLE, survey.getQuestion(0).getSelectionMode());
    }
}
