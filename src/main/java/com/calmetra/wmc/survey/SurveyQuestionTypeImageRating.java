/*
 * Holds an image rating question made of a title and a list of entries, each rated with an integer
 * stored in the answer bundle under its index. It writes the entries to a parcel after the
 * superclass fields and reads them back in the same order. Application name placeholders are
 * replaced in the title and the entries. createXmlReport emits one Argument per entry with its
 * rating.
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
 * Image rating question implementation.
 */
public class SurveyQuestionTypeImageRating extends SurveyBaseQuestion implements Parcelable {
	/**
	 * List of arguments entrances.
	 */
	private ArrayList<SurveyQuestion> questionList;

	public SurveyQuestionTypeImageRating(String title, SelectionMode selectionMode,
										 QuestionType questionType, boolean allowFeedback,
										 String feedbackTitle, ArrayList<SurveyQuestion> question) {
		super(title, selectionMode, questionType, allowFeedback, feedbackTitle);
		this.questionList = question;
	}

	public SurveyQuestionTypeImageRating(Parcel in) {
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
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// The list is created fresh and filled in the same position writeToParcel used, right
		// after the superclass fields.
		questionList = new ArrayList<>();
		in.readTypedList(questionList, SurveyQuestion.CREATOR);

	}

	public static final Parcelable.Creator<SurveyQuestionTypeImageRating> CREATOR =
			new Parcelable.Creator<SurveyQuestionTypeImageRating>() {

				public SurveyQuestionTypeImageRating createFromParcel(Parcel in) {
					return new SurveyQuestionTypeImageRating(in);
				}

				public SurveyQuestionTypeImageRating[] newArray(int size) {
					return new SurveyQuestionTypeImageRating[size];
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
		// Any answer, including none, counts as valid for this type.
		return true;
	}

	@Override
	public String getAppNameAnswer() {
		return null;
	}

	@Override
	public void updateQuestionsAppName(String appName) {
		// After a call, appNameToReplace holds the new name, so the next call replaces it: title
		// "Rate X" with placeholder "X" becomes "Rate Maps", and a later call with "Mail" turns it
		// into "Rate Mail".
		title = title.replace(appNameToReplace, appName);
		title = title.replace(thisAppNameToReplace,
				WmcApplication.getContext().getString(R.string.app_name));
		for (ListIterator<SurveyQuestion> iter = questionList.listIterator(); iter.hasNext(); ) {
			SurveyQuestion textEntryQuestion = iter.next();
			// Each entry is rebuilt with the replaced text while keeping its isMutEx flag.
			SurveyQuestion replace = new SurveyQuestion(textEntryQuestion.getQuestion().replace
					(appNameToReplace, appName), textEntryQuestion.isMutEx());
			iter.set(replace);
		}
		appNameToReplace = appName;
	}

	@Override
	public void createXmlReport(XmlSerializer s) {
		try {
			// Without an answer nothing is written, not even the Question tag.
			if (answer != null) {
				s.startTag("", "Question");
				s.attribute("", "title", title);
				s.attribute("", "type", questionType.ordinal() + "");
				for (int j = 0; j < questionList.size(); j++) {
					s.startTag("", "Argument");
					s.attribute("", "question", questionList.get(j).getQuestion());
					// The rating is read as an int under the index key; a missing key writes "0".
					s.attribute("", "answer", "" + answer.getInt(j + ""));
					super.createXmlFeedBackEntry(s);
					s.endTag("", "Argument");
				}
				s.endTag("", "Question");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
