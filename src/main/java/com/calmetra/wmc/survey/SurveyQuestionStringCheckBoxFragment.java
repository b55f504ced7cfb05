/*
 * Shows a list of text options with checkboxes and enforces the question's selection rules
 * whenever a box changes or its row is tapped. After the base class binds the shared card,
 * onActivityCreated builds one row per option and then the optional feedback row. Row clicks and
 * checkbox changes are both routed to handleTouch with the option index, which applies mutually
 * exclusive options and the SINGLE or MULTIPLE selection mode. Checked flags are saved, restored
 * and reported under the option's index, with the feedback text under "feedback".
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

public class SurveyQuestionStringCheckBoxFragment extends SurveyQuestionBaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    protected SurveyQuestionTypeStringCompound mQuestion;
    protected LayoutInflater mLayoutInflater;
    protected ArrayList<CompoundButton> answerCompoundButtonList;

    public static SurveyQuestionStringCheckBoxFragment newInstance(Bundle bundle) {
        SurveyQuestionStringCheckBoxFragment fragment = new SurveyQuestionStringCheckBoxFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only for SurveyQuestionTypeStringCompound questions; for any other type no rows are
        // built and the button list stays null.
        if (null != mActivity && getView() != null && question != null && question instanceof SurveyQuestionTypeStringCompound) {
            mQuestion = (SurveyQuestionTypeStringCompound) question;
            mLayoutInflater = mActivity.getLayoutInflater();
            answerCompoundButtonList = new ArrayList<>();
            setupViews();
            setupFeedbackView();
        }
    }

    protected void setupViews() {
        ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();

        for (int i = 0; i < questionList.size(); i++) {
            RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater.inflate(R.layout.survey_question_type_string_checkbox, llQuestionRow, false);
            TextView textView = questionEntry.findViewById(R.id.textView);
            CheckBox checkbox = questionEntry.findViewById(R.id.survey_checkbox);
            textView.setText(questionList.get(i).getQuestion());
            // The row carries its index as a tag so onClick can find its checkbox, while the
            // checkbox itself reports through onCheckedChanged.
            questionEntry.setOnClickListener(this);
            questionEntry.setTag(i);
            checkbox.setOnCheckedChangeListener(this);
            answerCompoundButtonList.add(checkbox);
            llQuestionRow.addView(questionEntry);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            saveState(outState);
        }
    }

    private void saveState(Bundle bundle) {
        for (int i = 0; i < answerCompoundButtonList.size(); i++) {
            // E.g. three options with the first and third checked give "0"=true, "1"=false and
            // "2"=true.
            bundle.putBoolean(i + "", answerCompoundButtonList.get(i).isChecked());
        }
        if (question.isAllowFeedback()) {
            bundle.putString("feedback", edFeedback.getText().toString());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (null != savedInstanceState) {
            restoreState(savedInstanceState);
        }
    }

    private void restoreState(Bundle bundle) {
        for (int i = 0; i < answerCompoundButtonList.size(); i++) {
            // The checked-change listener is already set, so each box whose state changes here
            // also runs handleTouch, and the selection rules apply again during the restore.
            answerCompoundButtonList.get(i).setChecked(bundle.getBoolean(i + ""));
        }
        if (question.isAllowFeedback()) {
            edFeedback.setText(bundle.getString("feedback"));
        }
    }

    @Override
    public Bundle getAnswers() {
        Bundle bundle = new Bundle();
        saveState(bundle);
        return bundle;
    }

    /**
     * A setChecked call that changes another box's state fires onCheckedChanged for that box, so
     * this method runs again, nested, for each box whose state it changes.
     */
    private void handleTouch(CompoundButton compoundButton, int questionIndex, boolean isChecked) {
        clearFeedbackFocus();
        SurveyQuestion question = mQuestion.getQuestionList().get(questionIndex);

        // A mutually exclusive option clears every box and then takes the new state, so checking
        // it leaves it as the only checked box.
        if (question.isMutEx()) {
            uncheckViews();
            compoundButton.setChecked(isChecked);
        } else {
            // Checking a regular option unchecks every other mutually exclusive option; e.g. with
            // options A and B and a mutually exclusive C that is checked, checking A unchecks C.
            if (isChecked) {
                ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();
                for (int i = 0; i < questionList.size(); i++) {
                    if (i != questionIndex && questionList.get(i).isMutEx()) {
                        answerCompoundButtonList.get(i).setChecked(false);
                    }
                }
                compoundButton.setChecked(isChecked);
            }
            // SINGLE mode then clears all boxes and restores only this one, so at most this box
            // stays checked; MULTIPLE only applies this box's state; any other mode leaves the box
            // as set above.
            switch (mQuestion.getSelectionMode()) {
                case SINGLE:
                    uncheckViews();
                    compoundButton.setChecked(isChecked);
                    break;
                case MULTIPLE:
                    compoundButton.setChecked(isChecked);
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The box's position in the list is the same index that setupViews stored as its row's
        // tag.
        int questionIndex = answerCompoundButtonList.indexOf(compoundButton);
        handleTouch(compoundButton, questionIndex, isChecked);
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in setupViews; tapping the row asks handleTouch to flip its
        // box's current state.
        int index = (int) v.getTag();
        CompoundButton cb = answerCompoundButtonList.get(index);
        handleTouch(cb, index, !cb.isChecked());
    }

    private void uncheckViews() {
        for (CompoundButton btn : answerCompoundButtonList) {
            btn.setChecked(false);
        }
    }
}
