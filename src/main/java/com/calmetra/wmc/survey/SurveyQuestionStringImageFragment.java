/*
 * Builds one selectable row per pair of question entry and image name, and records which rows are
 * selected. onActivityCreated creates three parallel lists (image buttons, selection lines, texts)
 * and fills them in setupViews, so index i in each list refers to the same row. onClick changes
 * the selection of all three views of a row together. saveState writes each row's state into a
 * Bundle under its index as a string, plus the "feedback" text. getAnswers reuses that layout, and
 * restoreState reads it back after the lists exist.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

/**
 * Fragment responsible to build the view for a string with image question.
 */
public class SurveyQuestionStringImageFragment extends SurveyQuestionBaseFragment
		implements View.OnClickListener {

	/**
	 * Keeps the list of answer images from the question
	 */
	private ArrayList<ImageButton> answerButtons;

	/**
	 * Keeps the list of selection lines of the answers
	 */
	private ArrayList<View> selectedLineList;

	/**
	 * Keeps the loaded text views
	 */
	private ArrayList<View> textViewList;

	/**
	 * Layout inflater of the associated activity
	 */
	private LayoutInflater mLayoutInflater;

	/**
	 * Keeps the question information
	 */
	private SurveyQuestionTypeStringImage mQuestion;

	/**
	 * Creates the fragment with the given bundle set as its arguments.
	 */
	public static SurveyQuestionStringImageFragment newInstance(Bundle b) {
		SurveyQuestionStringImageFragment surveyQuestionStringImage
				= new SurveyQuestionStringImageFragment();

		surveyQuestionStringImage.setArguments(b);

		return surveyQuestionStringImage;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The lists and views are built only when the activity, the root view and a question of
		// the string-image type are all present; otherwise every list field stays null.
		if (mActivity != null && getView() != null && question != null &&
				question instanceof SurveyQuestionTypeStringImage) {
			mQuestion = (SurveyQuestionTypeStringImage) question;
			mLayoutInflater = mActivity.getLayoutInflater();
			// The three lists grow in step inside setupViews, so a button's index also finds its
			// line and its text.
			answerButtons = new ArrayList<>();
			selectedLineList = new ArrayList<>();
			textViewList = new ArrayList<>();

			setupViews();
			setupFeedbackView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			saveState(outState);
		}
	}

	/**
	 * Saves the current status of the view.
	 *
	 * @param savedInstanceState The instance state bundle
	 */
	private void saveState(Bundle savedInstanceState) {
		// Keys are the decimal row index: with four rows and only the third selected, the bundle
		// holds "0"=false, "1"=false, "2"=true, "3"=false.
		for (int i = 0; i < answerButtons.size(); i++) {
			savedInstanceState.putBoolean("" + i, answerButtons.get(i).isSelected());
		}
		if (question.isAllowFeedback()) {
			savedInstanceState.putString("feedback", edFeedback.getText().toString());
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}

	/**
	 * Restores a saved view status.
	 *
	 * @param savedInstanceState The previous saved status to restore.
	 */
	private void restoreState(Bundle savedInstanceState) {
		// A key that is absent reads as false, and the same flag is applied to the button, the
		// line and the text of the row so they stay in agreement.
		for (int i = 0; i < answerButtons.size(); i++) {
			answerButtons.get(i).setSelected(savedInstanceState.getBoolean("" + i));
			selectedLineList.get(i).setSelected(savedInstanceState.getBoolean("" + i));
			textViewList.get(i).setSelected(savedInstanceState.getBoolean("" + i));
		}
		if (question.isAllowFeedback()) {
			edFeedback.setText(savedInstanceState.getString("feedback"));
		}
	}

	/**
	 * Loads the content into the view.
	 */
	private void setupViews() {

		ArrayList<SurveyQuestion> questionList = mQuestion.getQuestionList();
		ArrayList<String> answerList = mQuestion.getAnswerList();

		// The loop stops at the shorter of the two lists, so 4 entries with 3 image names produce
		// 3 rows.
		for (int i = 0; i < questionList.size() && i < answerList.size(); i++) {
			// The row is inflated against llQuestionRow for layout parameters but not attached; it
			// is added at the end of the iteration.
			RelativeLayout questionEntry = (RelativeLayout) mLayoutInflater
					.inflate(R.layout.survey_question_type_string_image, llQuestionRow, false);

			TextView tv_entry_question =
					(TextView) questionEntry.findViewById(R.id.survey_question_type_string_text);
			ImageButton ibSelectedImage =
					(ImageButton) questionEntry.findViewById(R.id.survey_question_type_string_image_entry);
			View selectedLines =
					questionEntry.findViewById(R.id.survey_question_type_string_line_entry);

			tv_entry_question.setText(questionList.get(i).getQuestion());
			// The image name is lowercased before it is turned into a drawable resource.
			ibSelectedImage.setImageResource(Utils.getDrawableResourceByName(
					answerList.get(i).toLowerCase()));

			// Both the whole row and the button report clicks here; the tag stores the row index
			// that onClick uses to reach the matching line and text.
			questionEntry.setOnClickListener(this);
			ibSelectedImage.setOnClickListener(this);
			ibSelectedImage.setTag(i);
			answerButtons.add(ibSelectedImage);
			selectedLineList.add(selectedLines);
			textViewList.add(tv_entry_question);

			llQuestionRow.addView(questionEntry);
		}
	}

	@Override
	public void onClick(View view) {
		// For a row click this finds the button inside the row; for a button click findViewById
		// returns the button itself because its own id matches.
		ImageButton imageButton =
				(ImageButton) view.findViewById(R.id.survey_question_type_string_image_entry);

		if (imageButton != null) {
			// Clears the focus of the feedback field
			clearFeedbackFocus();

			switch (mQuestion.getSelectionMode()) {
				case SINGLE:
					// The toggled value is taken before everything is cleared, so tapping the
					// already selected row leaves no row selected.
					boolean isSelected = !imageButton.isSelected();
					unselectButtons();
					unselectLines();
					unselectText();
					imageButton.setSelected(isSelected);
					selectedLineList.get((Integer) imageButton.getTag()).setSelected(isSelected);
					textViewList.get((Integer) imageButton.getTag()).setSelected(isSelected);
					break;
				case MULTIPLE:
					// In multiple mode only the tapped row toggles and the other rows keep their
					// state.
					isSelected = !imageButton.isSelected();
					imageButton.setSelected(isSelected);
					selectedLineList.get((Integer) imageButton.getTag()).setSelected(isSelected);
					textViewList.get((Integer) imageButton.getTag()).setSelected(isSelected);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public Bundle getAnswers() {
		// The answer bundle uses the same index keys and "feedback" key that the question classes
		// read in isAnswerValid and createXmlReport.
		Bundle b = new Bundle();
		saveState(b);
		return b;
	}

	/**
	 * Unselects all the buttons.
	 */
	private void unselectButtons() {
		for (View answerButton : answerButtons) {
			answerButton.setSelected(false);
		}
	}

	/**
	 * Unselects all the lines.
	 */
	private void unselectLines() {
		for (View selectedLine : selectedLineList) {
			selectedLine.setSelected(false);
		}
	}

	/**
	 * Unselects all the text view's.
	 */
	private void unselectText() {
		for (View textView : textViewList) {
			textView.setSelected(false);
		}
	}


}
