/*
 * Models a question with a list of entries plus optional free text, where the answer bundle holds
 * one boolean per entry index and a "feedback" string. The entries follow the superclass fields in
 * the parcel. createXmlReport picks one of two layouts by question type: the free text type
 * reports only the feedback text, and every other type reports the selected entries. When feedback
 * is allowed and nothing is selected, that feedback text is reported as the single answer.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.WmcApplication;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import org.xmlpull.v1.XmlSerializer;

/**
 * Modeling compound questions which include free text entry.
 */
public class SurveyQuestionTypeStringCompound extends SurveyBaseQuestion implements Parcelable {
	/**
	 * List of arguments entrances.
	 */
	private ArrayList<SurveyQuestion> questionList;

	public SurveyQuestionTypeStringCompound(String title, SelectionMode selectionMode,
											QuestionType questionType, boolean allowFeedback,
											String feedbackTitle, ArrayList<SurveyQuestion> question) {

		super(title, selectionMode, questionType, allowFeedback, feedbackTitle);
		this.questionList = question;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeTypedList(questionList);
	}

	public SurveyQuestionTypeStringCompound(Parcel in) {
		super(in);
	}

	/**
	 * The list is created fresh and filled from the position writeToParcel used, after the
	 * superclass fields.
	 */
	@Override
	protected void readFromParcel(Parcel in) {
		questionList = new ArrayList<>();
		in.readTypedList(questionList, SurveyQuestion.CREATOR);
	}

	public static final Parcelable.Creator<SurveyQuestionTypeStringCompound> CREATOR =
			new Parcelable.Creator<SurveyQuestionTypeStringCompound>() {

				public SurveyQuestionTypeStringCompound createFromParcel(Parcel in) {
					return new SurveyQuestionTypeStringCompound(in);
				}

				public SurveyQuestionTypeStringCompound[] newArray(int size) {
					return new SurveyQuestionTypeStringCompound[size];
				}
			};

	public ArrayList<SurveyQuestion> getQuestionList() {
		return questionList;
	}

	@Override
	public void setAnswer(Bundle answer) {
		this.answer = answer;
	}

	@Override
	public boolean isAnswerValid() {
		if (answer != null) {
			// Valid as soon as any entry index is selected; otherwise a non-empty feedback text is
			// checked next.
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
		return null;
	}

	@Override
	public void updateQuestionsAppName(String appName) {
		title = title.replace(appNameToReplace, appName);
		title = title.replace(thisAppNameToReplace,
				WmcApplication.getContext().getString(R.string.app_name));
		for (ListIterator<SurveyQuestion> iter = questionList.listIterator(); iter.hasNext(); ) {
			SurveyQuestion textEntryQuestion = iter.next();
			// Each entry is rebuilt with the replaced text and its original isMutEx flag.
			SurveyQuestion replace = new SurveyQuestion(textEntryQuestion.getQuestion().replace
					(appNameToReplace, appName), textEntryQuestion.isMutEx());
			iter.set(replace);
		}
		// Remembering the inserted name lets a later call swap it for another one.
		appNameToReplace = appName;
	}

	@Override
	public void createXmlReport(XmlSerializer s) {

		// The free text type ignores the entry list and reports only the feedback string.
		if (questionType == QuestionType.TYPE_FREE_TEXT) {
			createXmlFreeTextReport(s);
		} else {
			createXmlStringReport(s);
		}
	}

	/**
	 * Writes the string entry answer.
	 *
	 * @param s XML writer.
	 */
	private void createXmlStringReport(XmlSerializer s) {
		try {
			if (answer != null) {
				int selectedOptions = 0;
				s.startTag("", "Question");
				s.attribute("", "title", title);
				s.attribute("", "type", questionType.ordinal() + "");
				for (int j = 0; j < questionList.size(); j++) {
					// A missing key reads as false, so only entries explicitly selected are
					// reported.
					boolean selectedAnswer = answer.getBoolean(j + "");
					if (selectedAnswer) {
						selectedOptions++;
						s.startTag("", "Argument");
						s.attribute("", "answer", questionList.get(j).getQuestion());
						// The feedback entry is added inside every selected Argument.
						super.createXmlFeedBackEntry(s);
						s.endTag("", "Argument");
					}
				}

				// Fallback when feedback is allowed, there are entries and none is selected: with
				// 3 entries all unselected and feedback "other", one Argument with answer "other"
				// is written.
				if (allowFeedback && selectedOptions == 0 && questionList.size() != 0) {
					s.startTag("", "Argument");
					s.attribute("", "answer", answer.getString("feedback"));
					s.endTag("", "Argument");
				}

				s.endTag("", "Question");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the free text field answer.
	 *
	 * @param s XML writer.
	 */
	private void createXmlFreeTextReport(XmlSerializer s) {
		try {
			// Without an answer nothing is written for this question.
			if (answer != null) {
				s.startTag("", "Question");
				s.attribute("", "title", title);
				s.attribute("", "type", questionType.ordinal() + "");
				s.startTag("", "Argument");
				s.attribute("", "answer", answer.getString("feedback"));
				s.endTag("", "Argument");
				s.endTag("", "Question");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
