package com.calmetra.wmc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SurveyXmlParserTest {

    /** The job: the shipped survey is read into its questions, in order, with their options. */
    @Test
    public void shippedSurveyIsRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Survey survey = SurveyXmlParser.readXmlSurvey(context, context.getAssets().open("survey_questions.xml"));

        assertEquals(SurveyBaseQuestion.QuestionType.TYPE_NPS, survey.getQuestion(0).getQuestionType());
        SurveyQuestionTypeStringCompound features = (SurveyQuestionTypeStringCompound) survey.getQuestion(1);
        assertEquals(SurveyBaseQuestion.QuestionType.TYPE_STRING_CHECKBOX, features.getQuestionType());
        assertEquals(4, features.getQuestionList().size());
        assertFalse(features.getQuestionList().get(0).isMutEx());
        assertTrue(features.getQuestionList().get(3).isMutEx());
        assertEquals(SurveyBaseQuestion.QuestionType.TYPE_STRING_RADIOBUTTON, survey.getQuestion(2).getQuestionType());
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

    /** The survey's pages: a radio-button question gets the radio-button screen, and the last page closes. */
    @Test
    public void pagesFollowTheQuestionTypes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Survey survey = SurveyXmlParser.readXmlSurvey(context, context.getAssets().open("survey_questions.xml"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SurveyPageAdapter adapter = new SurveyPageAdapter(survey, activity.getSupportFragmentManager());

        assertTrue(adapter.getItem(0) instanceof SurveyQuestionNpsFragment);
        assertEquals(SurveyQuestionStringCheckBoxFragment.class, adapter.getItem(1).getClass());
        assertTrue(adapter.getItem(2) instanceof SurveyQuestionStringRadioButtonFragment);
        assertTrue(adapter.getItem(adapter.getCount() - 1) instanceof SurveyQuestionFinalFragment);
    }
}
