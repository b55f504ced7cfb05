/*
 * Shows each question entry as a row with a text and a radio button, reusing the parent fragment's
 * fields and its checked-change handling. Only the row layout and the kind of compound button
 * differ from the parent.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

/**
 * Fragment responsible to build the view for a question string with radio button.
 */
public class SurveyQuestionStringRadioButtonFragment extends SurveyQuestionStringCheckBoxFragment {

	public static SurveyQuestionStringRadioButtonFragment newInstance(Bundle bundle) {
		SurveyQuestionStringRadioButtonFragment fragment = new SurveyQuestionStringRadioButtonFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void setupViews() {
		ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();

		// One row per question entry; no image names are used here.
		for (int i = 0; i < questionList.size(); i++) {
			RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater
					.inflate(R.layout.survey_question_type_string_radiobutton, llQuestionRow, false);

			TextView tv_entry_question =
					(TextView) questionEntry.findViewById(R.id.survey_question_type_string_text);
			RadioButton rbButton =
					(RadioButton) questionEntry.findViewById(R.id.survey_question_type_string_rb_entry);

			tv_entry_question.setText(questionList.get(i).getQuestion());
			// The fragment itself handles check changes, and the button's position in
			// answerCompoundButtonList matches the entry index.
			rbButton.setOnCheckedChangeListener(this);
			answerCompoundButtonList.add(rbButton);
			llQuestionRow.addView(questionEntry);
		}
	}
}
