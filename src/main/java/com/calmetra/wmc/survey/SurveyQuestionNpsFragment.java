/*
 * Shows a single scale question as a row of numbered radio buttons from 1 to the question's
 * maximum, and reports which button is checked through getAnswers. After the base class binds the
 * shared card, onActivityCreated builds the scale and then the optional feedback row. The buttons
 * are collected in answerCompoundButtonList and handed to SurveyFrameTouchRadio. saveState and
 * restoreState write and read each button's checked flag under its index, and getAnswers reuses
 * saveState.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

public class SurveyQuestionNpsFragment extends SurveyQuestionBaseFragment {

    private SurveyQuestionTypeNps mQuestion;
    private LayoutInflater mLayoutInflater;
    private ArrayList<CompoundButton> answerCompoundButtonList;

    public static SurveyQuestionNpsFragment newInstance(Bundle bundle) {
        SurveyQuestionNpsFragment fragment = new SurveyQuestionNpsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only for SurveyQuestionTypeNps questions; for any other type no scale is built and
        // the button list stays null.
        if (null != mActivity && getView() != null && question != null && question instanceof SurveyQuestionTypeNps) {
            mQuestion = (SurveyQuestionTypeNps) question;
            mLayoutInflater = mActivity.getLayoutInflater();
            answerCompoundButtonList = new ArrayList<>();
            setupViews();
            setupFeedbackView();
        }
    }

    private void setupViews() {
        // A maximum of 0 or less builds no buttons and leaves an empty scale.
        final int maxValue = mQuestion.getMaxValue();
        RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater.inflate(R.layout.survey_question_type_nps, llQuestionRow, false);

        LinearLayout llNps = questionEntry.findViewById(R.id.ll_nps);
        SurveyFrameTouchRadio frameTouch = questionEntry.findViewById(R.id.survey_nps_frame);

        for (int i = 0; i < maxValue; i++) {
            // Inflated with llNps as the parent so the inflater produces LinearLayout params,
            // which the cast below relies on.
            LinearLayout llNpsComponent = (LinearLayout) mLayoutInflater.inflate(R.layout.survey_question_nps_component, llNps, false);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llNpsComponent.getLayoutParams();
            // Equal weights split the row width evenly across all maxValue buttons.
            layoutParams.weight = 1;

            TextView textView = llNpsComponent.findViewById(R.id.textView);
            RadioButtonCenter radioButton = llNpsComponent.findViewById(R.id.survey_rating_star);

            // Labels start at 1 while list indexes and answer keys start at 0, e.g. with maxValue
            // 10 the button labelled "7" is saved under key "6".
            textView.setText((i + 1) + "");

            answerCompoundButtonList.add(radioButton);
            llNps.addView(llNpsComponent, layoutParams);
        }

        frameTouch.setRadioList(answerCompoundButtonList);

        llQuestionRow.addView(questionEntry);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            saveState(outState);
        }
    }

    /**
     * Every button gets a key whether checked or not, so the chosen value is found as the key that
     * holds true.
     */
    private void saveState(Bundle bundle) {
        for (int i = 0; i < answerCompoundButtonList.size(); i++) {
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
            // Missing keys read as false, so a bundle without them leaves every button unchecked.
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
}
