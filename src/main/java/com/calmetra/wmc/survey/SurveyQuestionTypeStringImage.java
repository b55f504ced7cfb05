/*
 * Holds a question whose entries are shown with images named in a parallel list, with the answer
 * stored as one boolean per entry index plus an optional "feedback" string. Both lists follow the
 * superclass fields in the parcel. getAppNameAnswer returns the text of the first selected entry.
 * updateQuestionsAppName leaves the title and entries unchanged.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * String question with images implementation.
 */
public class SurveyQuestionTypeStringImage extends SurveyBaseQuestion implements Parcelable {

	/**
	 * List of string entrances.
	 */
	private ArrayList<SurveyQuestion> questionList;

	/**
	 * List of image names.
	 */
	private ArrayList<String> answerList;

	public SurveyQuestionTypeStringImage(String title, SelectionMode selectionMode,
										 QuestionType questionType, boolean allowFeedback,
										 String feedbackTitle, ArrayList<SurveyQuestion>
												 multipleChoiceQuestion, ArrayList<String>
												 answerOptionsList) {

		super(title, selectionMode, questionType, allowFeedback, feedbackTitle);
		this.questionList = multipleChoiceQuestion;
		this.answerList = answerOptionsList;
	}

	public SurveyQuestionTypeStringImage(Parcel in) {
		super(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(questionList);
		dest.writeStringList(answerList);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Read order must match writeToParcel: entries first, then image names, both after the
		// superclass fields.
		questionList = new ArrayList<>();
		answerList = new ArrayList<>();
		in.readTypedList(questionList, SurveyQuestion.CREATOR);
		in.readStringList(answerList);
	}

	public static final Parcelable.Creator<SurveyQuestionTypeStringImage> CREATOR =
			new Parcelable.Creator<SurveyQuestionTypeStringImage>() {

				public SurveyQuestionTypeStringImage createFromParcel(Parcel in) {
					return new SurveyQuestionTypeStringImage(in);
				}

				public SurveyQuestionTypeStringImage[] newArray(int size) {
					return new SurveyQuestionTypeStringImage[size];
				}
			};

	public ArrayList<SurveyQuestion> getQuestionList() {
		return questionList;
	}

	public ArrayList<String> getAnswerList() {
		return answerList;
	}

	@Override
	public void setAnswer(Bundle answer) {
		this.answer = answer;
	}

	@Override
	public boolean isAnswerValid() {
		// Selection keys are the entry indices, matching the row index the string image fragment
		// stores.
		if (answer != null) {
			for (int i = 0; i < questionList.size(); i++) {
				boolean valueSelected = answer.getBoolean(i + "", false);
				if (valueSelected) {
					return true;
				}
			}
		}
		if (allowFeedback && answer != null) {
			String feedback = answer.getString("feedback");
			if (feedback != null && !feedback.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getAppNameAnswer() {
		if (answer != null) {
			// The first selected index wins: with "0" false and "1" true, the text of entry 1 is
			// returned; with no selection or no answer the result is null.
			for (int i = 0; i < questionList.size(); i++) {
				boolean valueSelected = answer.getBoolean(i + "", false);
				if (valueSelected) {
					return questionList.get(i).getQuestion();
				}
			}
		}
		return null;
	}

	@Override
	public void updateQuestionsAppName(String appName) {
		// nothing to update for this type of question
	}

	@Override
	public void createXmlReport(XmlSerializer s) {
		try {
			// The Question tag is written even when there is no answer; it then has no Argument.
			s.startTag("", "Question");
			s.attribute("", "title", title);
			s.attribute("", "type", questionType.ordinal() + "");
			for (int j = 0; j < questionList.size(); j++) {
				boolean valueSelected = answer != null && answer.getBoolean(j + "");
				if (valueSelected) {
					s.startTag("", "Argument");
					s.attribute("", "answer", questionList.get(j).getQuestion());
					// The feedback entry is written inside each selected Argument.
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
