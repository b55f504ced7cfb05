package com.calmetra.wmc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.stubserver.StubServer;
import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.components.actionbar.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.fastweb.tryllo.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    /**
     * Settings > Feedback survey goes page by page, each question answered before the
     * next (an unanswered one says so and stays), and Done on the last page sends the answers to
     * the survey server.
     */
    @Test
    public void surveyIsAnsweredPageByPageAndSent() throws Exception {
        Host.start();
        SurveyActivity survey = (SurveyActivity) ShellSteps.openSettings("More", "Feedback survey");
        ActionBar navigation = (ActionBar) survey.findViewById(R.id.action_bar_survey_navigation);
        SurveyViewPager pages = (SurveyViewPager) survey.findViewById(R.id.survey_question_vp);

        assertNotNull(Host.find("How likely are you to recommend this app to a friend?"));
        UserSteps.tap(navigation.getActionView("Next"));
        assertEquals(survey.getString(R.string.survey_answer_question), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pages.getCurrentItem());

        UserSteps.tap("8");
        UserSteps.tap(navigation.getActionView("Next"));
        UserSteps.tap("Chat");
        UserSteps.tap(navigation.getActionView("Next"));
        UserSteps.tap(UserSteps.beside("Good", R.id.survey_question_type_string_rb_entry));
        UserSteps.tap(navigation.getActionView("Next"));
        assertEquals(3, pages.getCurrentItem());

        UserSteps.tapAction("Done");
        assertTrue(survey.isFinishing());
        awaitThreeAnswers();
        List<String> answers = new ArrayList<>();
        for (Map<String, String> answer : StubServer.surveyAnswers()) {
            answers.add(answer.get("answer"));
        }
        assertEquals(Arrays.asList("8", "Chat", "Good"), answers);
    }

    /** Opens the survey from Settings and answers its pages up to the closing one, with feedback typed if given. */
    private static SurveyActivity answerEveryPage(String feedback) {
        Host.start();
        SurveyActivity survey = (SurveyActivity) ShellSteps.openSettings("More", "Feedback survey");
        ActionBar navigation = (ActionBar) survey.findViewById(R.id.action_bar_survey_navigation);
        UserSteps.tap("8");
        UserSteps.tap(navigation.getActionView("Next"));
        UserSteps.tap("Chat");
        if (feedback != null) {
            UserSteps.type(survey.getString(R.string.survey_other) + ": ", feedback);
        }
        UserSteps.tap(navigation.getActionView("Next"));
        UserSteps.tap(UserSteps.beside("Good", R.id.survey_question_type_string_rb_entry));
        UserSteps.tap(navigation.getActionView("Next"));
        return survey;
    }

    /** Waits for the survey server to hold the three answers sent. */
    private static void awaitThreeAnswers() throws InterruptedException {
        for (int i = 0; i < 50 && StubServer.surveyAnswers().size() < 3; i++) {
            Thread.sleep(100);
        }
    }

    /** Recreated on its closing page (the system's configuration changed), the survey still ends with Done. */
    @Test
    public void closingPageKeepsDoneWhenRecreated() {
        SurveyActivity survey = answerEveryPage(null);

        survey.recreate();
        survey = (SurveyActivity) Host.settle();
        UserSteps.tapAction("Done");
        assertTrue(survey.isFinishing());
    }

    /** Feedback typed with accented letters reaches the survey server as typed. */
    @Test
    public void accentedFeedbackIsSentAsTyped() throws Exception {
        answerEveryPage("Più chiamate di gruppo");

        UserSteps.tapAction("Done");
        awaitThreeAnswers();
        assertEquals(3, StubServer.surveyAnswers().size());
        assertEquals("Più chiamate di gruppo", StubServer.surveyAnswers().get(1).get("feedback"));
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
