/*
 * Holds a net promoter question whose answer is one boolean per scale step, under keys "0" to
 * maxValue minus one. maxValue is written to the parcel after the superclass fields and read back
 * in that order. The answer counts as valid when a step is selected or non-empty feedback is
 * given. createXmlReport writes the selected steps on a scale starting at 1.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.WmcApplication;

import it.fastweb.tryllo.R;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Net promoter question implementation.
 */
public class SurveyQuestionTypeNps extends SurveyBaseQuestion implements Parcelable {
	/**
	 * Keeps the max value for the question.
	 */
	private int maxValue;

	public SurveyQuestionTypeNps(String title, SelectionMode selectionMode,
								 QuestionType questionType, boolean allowFeedback,
								 String feedbackTitle, int maxValue) {
		super(title, selectionMode, questionType, allowFeedback, feedbackTitle);
		this.maxValue = maxValue;
	}

	public SurveyQuestionTypeNps(Parcel in) {
		super(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(maxValue);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Reads maxValue from the same position it was written, after the superclass fields.
		maxValue = in.readInt();
	}

	public static final Parcelable.Creator<SurveyQuestionTypeNps> CREATOR =
			new Parcelable.Creator<SurveyQuestionTypeNps>() {

				public SurveyQuestionTypeNps createFromParcel(Parcel in) {
					return new SurveyQuestionTypeNps(in);
				}

				public SurveyQuestionTypeNps[] newArray(int size) {
					return new SurveyQuestionTypeNps[size];
				}
			};

	public int getMaxValue() {
		return maxValue;
	}

	@Override
	public void setAnswer(Bundle answer) {
		this.answer = answer;
	}

	@Override
	public boolean isAnswerValid() {
		if (answer != null) {
			// Only keys below maxValue are checked; for maxValue 10 these are "0" to "9".
			for (int i = 0; i < maxValue; i++) {
				boolean selected = answer.getBoolean("" + i, false);
				if (selected) {
					return true;
				}
			}
		}
		// With feedback allowed, a non-empty text alone makes the answer valid even if no step is
		// selected.
		if (allowFeedback && answer != null){
			String feedback = answer.getString("feedback");
			if (feedback != null && !feedback.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getAppNameAnswer() {
		return null;
	}

	@Override
	public void updateQuestionsAppName(String appName) {
		title = title.replace(appNameToReplace, appName);
		title = title.replace(thisAppNameToReplace,
				WmcApplication.getContext().getString(R.string.app_name));
		appNameToReplace = appName;
	}

	@Override
	public void createXmlReport(XmlSerializer s) {
		try {
			// The Question tag is written even without an answer; it then contains no Argument.
			s.startTag("", "Question");
			s.attribute("", "title", title);
			s.attribute("", "type", questionType.ordinal() + "");
			for (int j = 0; j < maxValue; j++) {
				boolean valueSelected = answer != null && answer.getBoolean(j + "");
				if (valueSelected) {
					s.startTag("", "Argument");
					// The stored index is shifted by one, so key "6" selected with maxValue 10 is
					// reported as answer "7".
					s.attribute("", "answer", "" + (j + 1));
					super.createXmlFeedBackEntry(s);
					s.endTag("", "Argument");
				}
			}
			s.endTag("", "Question");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
