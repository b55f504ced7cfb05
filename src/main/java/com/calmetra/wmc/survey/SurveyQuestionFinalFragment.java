/*
 * Shows the closing page of the survey as a plain fragment that inflates a fixed layout and takes
 * no arguments, question or answers.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.fastweb.tryllo.R;

public class SurveyQuestionFinalFragment extends Fragment {

    public static SurveyQuestionFinalFragment newInstance() {
        return new SurveyQuestionFinalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_question_final_fragment, container, false);
    }
}
