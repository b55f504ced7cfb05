/*
 * Abstract parcelable base for survey questions, holding the common title, selection mode, type,
 * feedback settings, number, day count and answer bundle. Subclasses supply answer storage and
 * validation, XML report output, app-name handling and their own parcel fields. When a question is
 * rebuilt from a parcel, the base fields are read first, in the order writeToParcel writes them,
 * and then readFromParcel reads the subclass data.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public abstract class SurveyBaseQuestion implements Parcelable {
    protected int questionNumber;
    protected String title;
    protected QuestionType questionType;
    protected SelectionMode selectionMode;
    protected boolean allowFeedback;
    protected String feedbackTitle;
    /**
     * The answer bundle goes into the parcel and is read as the feedback source by
     * createXmlFeedBackEntry.
     */
    protected Bundle answer;
    protected String appNameToReplace = "OTT";
    protected String thisAppNameToReplace = "app_name";
    protected int mDaysToShow;

    public SurveyBaseQuestion(String title, SelectionMode selectionMode, QuestionType questionType, boolean allowFeedback, String feedbackTitle) {
        this.title = title;
        this.selectionMode = selectionMode;
        this.questionType = questionType;
        this.allowFeedback = allowFeedback;
        this.feedbackTitle = feedbackTitle;
        // Radio-button questions are always single choice, whatever mode is passed in.
        if (questionType == QuestionType.TYPE_STRING_RADIOBUTTON) {
            this.selectionMode = SelectionMode.SINGLE;
        }
    }

    public SurveyBaseQuestion(Parcel parcel) {
        // Fields get their values only from the parcel here; readParcel also hands off to the
        // subclass's readFromParcel.
        readParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(title);
        // Enums are written by name and read back with valueOf, so renaming a constant breaks
        // restoring saved questions.
        out.writeString(selectionMode.name());
        out.writeString(questionType.name());
        out.writeByte((byte) (allowFeedback ? 1 : 0));
        out.writeString(feedbackTitle);
        out.writeInt(questionNumber);
        out.writeInt(mDaysToShow);
        // The answer is written last among the base fields, right before any subclass data.
        out.writeParcelable(answer, flags);

    }

    private void readParcel(Parcel source) {
        this.title = source.readString();
        this.selectionMode = SelectionMode.valueOf(source.readString());
        this.questionType = QuestionType.valueOf(source.readString());
        this.allowFeedback = source.readInt() == 1;
        this.feedbackTitle = source.readString();
        this.questionNumber = source.readInt();
        this.mDaysToShow = source.readInt();
        // The Bundle class loader is passed so the parcelable answer can be rebuilt.
        this.answer = source.readParcelable(Bundle.class.getClassLoader());
        // This runs after every base field is read, so subclass data must follow the base fields
        // in the parcel.
        readFromParcel(source);
    }

    protected abstract void readFromParcel(Parcel source);

    public abstract boolean isAnswerValid();

    public abstract void setAnswer(Bundle bundle);

    public abstract void createXmlReport(XmlSerializer serializer);

    public abstract String getAppNameAnswer();

    public abstract void updateQuestionsAppName(String possibleNewAppName);

    // Getters & Setters
    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public boolean isAllowFeedback() {
        return allowFeedback;
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    public String getTitle() {
        return title;
    }

    public int getQuestionNumber() {
        return this.questionNumber;
    }

    public QuestionType getQuestionType() {
        return questionType;
    }

    public static SelectionMode decodeSelectionMode(String modeLabel) {
        // Matching ignores case and falls back to SINGLE: "multiple" gives MULTIPLE, and "single"
        // or any other label gives SINGLE.
        if (modeLabel.equalsIgnoreCase(SelectionMode.MULTIPLE.toString())) {
            return SelectionMode.MULTIPLE;
        } else if (modeLabel.equalsIgnoreCase(SelectionMode.SINGLE.toString())) {
            return SelectionMode.SINGLE;
        } else {
            return SelectionMode.SINGLE;
        }
    }

    /**
     * When feedback is allowed, adds a feedback attribute taken from the answer's feedback key;
     * XmlSerializer only accepts attributes right after startTag, so callers must call this inside
     * an open element.
     */
    public void createXmlFeedBackEntry(XmlSerializer serializer) {
        if (allowFeedback) {
            try {
                serializer.attribute("", "feedback", answer.getString("feedback"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public enum SelectionMode {
        MULTIPLE, SINGLE;
    }

    /**
     * Types of questions used in survey
     */
    public enum QuestionType {
        INVALID, TYPE_STRING_IMAGE, TYPE_STRING_CHECKBOX, TYPE_IMAGE_RATING, TYPE_STRING_RADIOBUTTON, TYPE_NPS, TYPE_FREE_TEXT
    }
}
