/*
 * Reads a survey definition from an XML stream into a Survey by walking pull-parser events. A
 * Question start tag loads its attributes into static fields, and each Argument tag inside it
 * appends an option chosen by the question type. The Question end tag builds the matching question
 * object, adds it to the survey and resets the fields. Because all parse state is static,
 * readXmlSurvey must not run twice at once, and a question's fields are valid only between its
 * start and end tags.
 */
package com.calmetra.wmc.survey;

import android.content.Context;
import android.text.TextUtils;

import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SurveyXmlParser {

    private static Context mContext = null;
    private static Survey mSurvey;
    private static SurveyBaseQuestion.SelectionMode selectionMode;
    private static SurveyBaseQuestion.QuestionType questionType;
    private static String title;
    private static String feedbackTitle;
    private static ArrayList<SurveyQuestion> questionList;
    private static ArrayList<String> answerList;
    private static boolean allowFeedback;
    private static int mDaysToShow;

    /**
     * XML and I/O errors are only printed, and the survey built so far is returned. A truncated
     * stream therefore yields the questions completed before the failure.
     */
    public static Survey readXmlSurvey(Context context, InputStream in) {

        mContext = context;
        questionList = new ArrayList<>();
        answerList = new ArrayList<>();
        mSurvey = new Survey(mContext);
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            // Each event, including the start-of-document one, goes through parseQuestion before
            // the parser advances.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                parseQuestion(parser, eventType);
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mSurvey;
    }

    private static void parseQuestion(XmlPullParser parser, int eventType) {
        switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                break;
            case XmlPullParser.START_TAG:
                String startTagName = parser.getName();
                // Tag names are compared ignoring case, and other tags and text are skipped.
                // Argument tags use the questionType of the most recent Question tag.
                if (startTagName.equalsIgnoreCase("Question")) {
                    // Read the question attributes
                    parseQuestionTag(parser);
                } else if (startTagName.equalsIgnoreCase("Argument")) {
                    // Add a new argument pair
                    parseArgumentTag(parser, questionType);
                }
                break;

            case XmlPullParser.TEXT:
                break;

            case XmlPullParser.END_TAG:
                String endTagName = parser.getName();
                // The reset runs even when createSurveyQuestion skipped the question, so nothing
                // carries into the next one.
                if (endTagName.equalsIgnoreCase("Question")) {
                    createSurveyQuestion();
                    resetTempQuestionVariables();
                }
                break;
        }
    }

    private static void createSurveyQuestion() {

        long firstValidConfig = Preferences.getFirstValidConfigDateInMillis();
        // A positive daysToShow hides the question until that many whole days have passed since
        // the first valid config date, and also while no such date is stored (0). Example: with
        // daysToShow 7, 6.9 days elapsed truncates to 6, which is below 7, so the question is
        // skipped; at 7.0 days it is added.
        if (mDaysToShow > 0 && (firstValidConfig == 0 ||
                TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstValidConfig)
                        < mDaysToShow)) {
            return;
        }

        // INVALID, or any type without a case here, adds nothing. Only TYPE_STRING_IMAGE receives
        // answerList, which runs parallel to questionList.
        switch (questionType) {
            case TYPE_STRING_IMAGE:
                mSurvey.addQuestion(new SurveyQuestionTypeStringImage(title, selectionMode,
                        questionType, allowFeedback, feedbackTitle, questionList, answerList));
                break;
            case TYPE_STRING_RADIOBUTTON:
            case TYPE_STRING_CHECKBOX:
            case TYPE_FREE_TEXT:
                mSurvey.addQuestion(new SurveyQuestionTypeStringCompound(title, selectionMode,
                        questionType, allowFeedback, feedbackTitle, questionList));
                break;
            case TYPE_IMAGE_RATING:
                mSurvey.addQuestion(new SurveyQuestionTypeImageRating(title, selectionMode,
                        questionType, allowFeedback, feedbackTitle, questionList));
                break;
            case TYPE_NPS:
                // NPS takes no parsed options, and its constructor gets a fixed 10 in place of a
                // list.
                mSurvey.addQuestion(new SurveyQuestionTypeNps(title, selectionMode, questionType,
                        allowFeedback, feedbackTitle, 10));
                break;
        }
    }

    private static void parseQuestionTag(XmlPullParser parser) {
        try {
            // The type attribute is an index into QuestionType's declaration order, so reordering
            // that enum changes how existing XML is read.
            int type = Integer.parseInt(parser.getAttributeValue(null, "type"));
            String days = parser.getAttributeValue(null, "daysToShow");
            // A missing or empty daysToShow means 0, which shows the question at once.
            mDaysToShow = !TextUtils.isEmpty(days) ? Integer.parseInt(days) : 0;
            title = parser.getAttributeValue(null,
                    "title");
            String mode = parser.getAttributeValue(null,
                    "selectionMode");
            // parseBoolean yields true only for "true" in any letter case. A missing attribute
            // means no feedback, and feedbackTitle then keeps the value left by the last reset.
            allowFeedback = Boolean.parseBoolean(parser.getAttributeValue(null,
                    "allowFeedback"));
            if (allowFeedback) {
                feedbackTitle = parser.getAttributeValue(null,
                        "feedbackTitle");
                if (feedbackTitle == null) {
                    // When feedback is allowed but no feedbackTitle is given, the label falls back
                    // to the localized survey_other string plus ": ".
                    feedbackTitle = mContext.getString(R.string.survey_other) + ": ";
                }
            }
            questionType = SurveyBaseQuestion.QuestionType.values()[type];
            selectionMode = SurveyBaseQuestion.decodeSelectionMode(mode);

        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // A non-numeric type or daysToShow, or a type index outside the enum, marks the
            // question INVALID. Its arguments are then ignored and no question is built. Fields
            // assigned before the failure keep their values until the reset.
            questionType = SurveyBaseQuestion.QuestionType.INVALID;
        }
    }

    /**
     * Dispatches on the type passed in, which is the current question's type. INVALID has no case,
     * so its argument is dropped.
     */
    private static void parseArgumentTag(XmlPullParser parser, SurveyBaseQuestion.QuestionType questionType) {
        switch (questionType) {
            case TYPE_STRING_IMAGE:
                parseArgumentTapTypeStringImage(parser);
                break;
            case TYPE_STRING_RADIOBUTTON:
                parseArgumentTapTypeStringRadioButton(parser);
                break;
            case TYPE_STRING_CHECKBOX:
            case TYPE_FREE_TEXT:
                // Free-text arguments are read exactly like checkbox ones: a question string and a
                // mutex flag.
                parseArgumentTapTypeStringCheckBox(parser);
                break;
            case TYPE_IMAGE_RATING:
                parseArgumentTapTypeImageRating(parser);
                break;
            case TYPE_NPS:
                parseArgumentTapTypeNps();
                break;
        }
    }

    private static void parseArgumentTapTypeStringImage(XmlPullParser parser) {
        String question = parser.getAttributeValue(null, "question");
        String answer = parser.getAttributeValue(null, "answer");
        // Each option pairs a question string with the answer string at the same index in
        // answerList.
        questionList.add(new SurveyQuestion(question, false));
        answerList.add(answer);
    }

    private static void parseArgumentTapTypeStringCheckBox(XmlPullParser parser) {
        String question = parser.getAttributeValue(null, "question");
        // mutex is false unless the attribute says "true".
        boolean mutext = Boolean.parseBoolean(parser.getAttributeValue(null,
                "mutex"));
        questionList.add(new SurveyQuestion(question, mutext));
    }

    private static void parseArgumentTapTypeImageRating(XmlPullParser parser) {
        String question = parser.getAttributeValue(null, "question");
        // Image-rating options are never mutually exclusive.
        questionList.add(new SurveyQuestion(question, false));
    }

    private static void parseArgumentTapTypeStringRadioButton(XmlPullParser parser) {
        String question = parser.getAttributeValue(null, "question");
        boolean mutext = Boolean.parseBoolean(parser.getAttributeValue(null,
                "mutex"));
        questionList.add(new SurveyQuestion(question, mutext));
    }

    private static void parseArgumentTapTypeNps() {
    }

    private static void resetTempQuestionVariables() {
        // New lists are allocated instead of clearing the old ones, so the lists handed to the
        // previous question object are left as they were.
        questionList = new ArrayList<>();
        answerList = new ArrayList<>();
        title = null;
        selectionMode = null;
        allowFeedback = false;
        questionType = SurveyBaseQuestion.QuestionType.INVALID;
        feedbackTitle = null;
        mDaysToShow = 0;
    }
}
