/*
 * Shows a question made of several sub-questions, each as an image row with a RatingBar, and
 * reports the ratings through getAnswers. After the base class binds the shared card,
 * onActivityCreated builds one row per entry of the question list and then the optional feedback
 * row. The bars are kept in answerButtons in list order. The same saveState routine serves both
 * instance-state saving and getAnswers, so both bundles share their keys.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

public class SurveyQuestionImageRatingFragment extends SurveyQuestionBaseFragment {

    private SurveyQuestionTypeImageRating mQuestion;
    private LayoutInflater mLayoutInflater;
    private ArrayList<RatingBar> answerButtons;

    public static SurveyQuestionImageRatingFragment newInstance(Bundle bundle) {
        SurveyQuestionImageRatingFragment fragment = new SurveyQuestionImageRatingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs only for SurveyQuestionTypeImageRating questions; for any other type no rows are
        // built and answerButtons stays null.
        if (null != mActivity && getView() != null && question != null && question instanceof SurveyQuestionTypeImageRating) {
            mQuestion = (SurveyQuestionTypeImageRating) question;
            mLayoutInflater = mActivity.getLayoutInflater();
            answerButtons = new ArrayList<>();
            setupViews();
            setupFeedbackView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            saveState(outState);
        }
    }

    /**
     * Keys are list positions as strings, each holding that bar's progress, e.g. three bars give
     * keys "0", "1" and "2"; the feedback text goes under "feedback" only when the question allows
     * it.
     */
    private void saveState(Bundle bundle) {
        for (int i = 0; i < answerButtons.size(); i++) {
            bundle.putInt(i + "", answerButtons.get(i).getProgress());
        }
        if (question.isAllowFeedback()) {
            bundle.putString("feedback", edFeedback.getText().toString());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Called after onActivityCreated, so the rating bars and the feedback field already exist
        // when values are written back.
        super.onViewStateRestored(savedInstanceState);
        if (null != savedInstanceState) {
            restoreState(savedInstanceState);
        }
    }

    private void restoreState(Bundle bundle) {
        for (int i = 0; i < answerButtons.size(); i++) {
            // A key absent from the bundle reads as 0, which resets that bar's progress.
            answerButtons.get(i).setProgress(bundle.getInt(i + ""));
        }
        if (question.isAllowFeedback()) {
            edFeedback.setText(bundle.getString("feedback"));
        }
    }

    private void setupViews() {
        ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();

        for (int i = 0; i < questionList.size(); i++) {
            RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater.inflate(R.layout.survey_question_type_image_rating, llQuestionRow, false);
            ImageView imageView = questionEntry.findViewById(R.id.survey_rating_image);
            RatingBar ratingBar = questionEntry.findViewById(R.id.survey_rating_star);

            // The sub-question text is used as a name to look up a theme attribute, and the id
            // that BaseActivity.getAttributeId returns for it is set as the image resource.
            final int iconAttrId = Utils.getAttrResourceByName(questionList.get(i).getQuestion());
            imageView.setImageResource(BaseActivity.getAttributeId(iconAttrId));
            imageView.setVisibility(View.VISIBLE);

            // The bar's index in this list is its answer key and matches its position in the
            // question list.
            answerButtons.add(ratingBar);

            llQuestionRow.addView(questionEntry);
        }
    }

    @Override
    public Bundle getAnswers() {
        Bundle bundle = new Bundle();
        saveState(bundle);
        return bundle;
    }
}
