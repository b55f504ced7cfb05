/*
 * Shared base for the survey question screens. onCreateView reads the SurveyBaseQuestion from the
 * "question" argument and inflates the common card. onActivityCreated looks up the card views,
 * fills in the number and title, and builds two listeners. Subclasses then add their answer rows,
 * and optionally a feedback row, into llQuestionRow. The focus listener on the feedback field
 * attaches a layout listener to the scroll view only while the field has focus, and that layout
 * listener scrolls the field back into view when the scroll view's bottom moves. onResume and
 * onPause wire and unwire these listeners, and getAnswers lets each subclass report its answers as
 * a Bundle.
 */
package com.calmetra.wmc.survey;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

public abstract class SurveyQuestionBaseFragment extends Fragment {

    protected FragmentActivity mActivity;
    /**
     * Read from the arguments in onCreateView; while it is null, onActivityCreated binds no views
     * and runs no setup.
     */
    protected SurveyBaseQuestion question;
    protected RelativeLayout rlQuestionCard;
    protected LinearLayout llQuestionRow;
    protected TextView tvQuestionNumber;
    protected TextView tvQuestionTitle;
    protected TextView tvFeedback;
    /**
     * Stays null unless setupFeedbackView ran for a question that allows feedback, which is why
     * the listener wiring in onResume and onPause checks it first.
     */
    protected EditText edFeedback;
    protected ScrollView scrollView;
    /**
     * Added to scrollView only while edFeedback has focus, so layout changes are ignored at any
     * other time.
     */
    protected View.OnLayoutChangeListener scrollViewListener;
    protected View.OnFocusChangeListener edFeedbackListener;

    /**
     * Subclasses return their current answers, built with the same keys they use for saved
     * instance state.
     */
    public abstract Bundle getAnswers();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        // Runs after onCreateView, so getView is the inflated card; if question is missing, no
        // views are bound and setupView is not run.
        if (mActivity != null && getView() != null && question != null) {
            rlQuestionCard = getView().findViewById(R.id.survey_question_main_layout);
            llQuestionRow = getView().findViewById(R.id.survey_question_row);
            tvQuestionNumber = getView().findViewById(R.id.survey_question_number);
            tvQuestionTitle = getView().findViewById(R.id.survey_question_title);
            scrollView = getView().findViewById(R.id.scrollView);

            scrollViewListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only a change of the bottom edge counts, which happens when the scroll
                    // view's height changes; the feedback field must be focused, so other focused
                    // views are not pulled into view.
                    if (oldBottom != bottom && null != edFeedback && edFeedback.hasFocus()) {
                        // Posting defers the scroll until after the current layout pass, so the
                        // getTop values read below are the new positions.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Sum the offsets of the feedback field up to the scroll view to keep it visible
                                int top = edFeedback.getTop();
                                ViewParent parent = edFeedback.getParent();
                                // Adds each parent's top and stops at the scroll view, so top ends
                                // up as the field's offset inside the scroll content; e.g. a field
                                // at 40 inside a parent at 300 that sits directly in the scroll
                                // view gives setScrollY(340).
                                while (parent != null && parent instanceof View && parent != scrollView) {
                                    top += ((View) parent).getTop();
                                    parent = parent.getParent();
                                }
                                scrollView.setScrollY(top);
                                ReportManagerAPI.debug(SurveyQuestionBaseFragment.class.getSimpleName(), "ScrollView OnLayoutChangeListener setScrollY: " + top);
                            }
                        });
                    }
                }
            };

            edFeedbackListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ReportManagerAPI.debug(SurveyQuestionBaseFragment.class.getSimpleName(), "edFeedback OnFocusChangeListener hasFocus: " + hasFocus);
                    // Attaching on focus gain and detaching on focus loss keeps the scroll
                    // adjustment limited to the time the field is being edited.
                    if (hasFocus) {
                        scrollView.addOnLayoutChangeListener(scrollViewListener);
                    } else {
                        scrollView.removeOnLayoutChangeListener(scrollViewListener);
                    }
                }
            };

            setupView();
        }
    }

    @Override
    public void onResume() {
        ReportManagerAPI.debug(SurveyQuestionBaseFragment.class.getSimpleName(), "onResume");
        // The focus listener is set here and cleared in onPause, so it only fires while resumed;
        // if the field already holds focus, no focus event will come, so the layout listener is
        // added directly.
        if (null != edFeedback) {
            if (edFeedback.hasFocus()) {
                scrollView.addOnLayoutChangeListener(scrollViewListener);
            }
            edFeedback.setOnFocusChangeListener(edFeedbackListener);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        ReportManagerAPI.debug(SurveyQuestionBaseFragment.class.getSimpleName(), "onPause");
        if (null != edFeedback) {
            // Removing both listeners means no scroll adjustments run while paused; removing a
            // layout listener that was never added has no effect.
            scrollView.removeOnLayoutChangeListener(scrollViewListener);
            edFeedback.setOnFocusChangeListener(null);
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets get their side margins reapplied; the card is looked up again if
        // onActivityCreated never bound it.
        if (DeviceUtils.isTablet() && getView() != null) {
            if (rlQuestionCard == null) {
                rlQuestionCard = getView().findViewById(R.id.survey_question_main_layout);
            }
            if (rlQuestionCard != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rlQuestionCard.getLayoutParams();
                if (layoutParams != null) {
                    Resources resources = mActivity.getResources();
                    final float scale = resources.getDisplayMetrics().density;
                    // getDimension returns pixels for the current configuration, and adding 0.5
                    // before the int cast rounds to the nearest pixel, e.g. 47.6 becomes 48.
                    int leftDp = (int) (resources.getDimension(R.dimen.survey_main_layout_left) + 0.5f);
                    int rightDp = (int) (resources.getDimension(R.dimen.survey_main_layout_right) + 0.5f);

                    layoutParams.leftMargin = leftDp;
                    layoutParams.rightMargin = rightDp;
                    // Setting the params back makes the view request a new layout with the new
                    // margins.
                    rlQuestionCard.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private void setupView() {
        // The number is shown with a trailing period, e.g. 3 becomes "3.".
        tvQuestionNumber.setText(question.getQuestionNumber() + ".");
        tvQuestionTitle.setText(question.getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The question is read again on each view creation from the arguments that subclasses set
        // in newInstance.
        question = (SurveyBaseQuestion) getArguments().getParcelable("question");
        return inflater.inflate(R.layout.survey_question, container, false);
    }

    /**
     * Must run after this class's onActivityCreated, because it needs mActivity and llQuestionRow;
     * subclasses call it after adding their answer rows, so the feedback block ends up last.
     */
    protected void setupFeedbackView() {
        if (question.isAllowFeedback()) {
            LayoutInflater inflater = mActivity.getLayoutInflater();

            RelativeLayout rlFeedback = (RelativeLayout) inflater.inflate(R.layout.survey_question_type_feedback, llQuestionRow, false);
            tvFeedback = rlFeedback.findViewById(R.id.survey_feedback_title);
            edFeedback = rlFeedback.findViewById(R.id.survey_feedback_edit_text);

            // An empty feedback title hides the label but still shows the text field.
            if (!TextUtils.isEmpty(question.getFeedbackTitle())) {
                tvFeedback.setText(question.getFeedbackTitle());
                tvFeedback.setVisibility(View.VISIBLE);
            } else {
                tvFeedback.setVisibility(View.GONE);
            }

            llQuestionRow.addView(rlFeedback);
        }
    }

    /**
     * Called before an answer change, so the keyboard closes and focus leaves the field; while
     * resumed, this also detaches the scroll layout listener through the focus listener.
     */
    protected void clearFeedbackFocus() {
        if (question.isAllowFeedback() && null != edFeedback && edFeedback.hasFocus()) {
            Utils.hideKeyboard(edFeedback);
            edFeedback.clearFocus();
        }
    }
}
