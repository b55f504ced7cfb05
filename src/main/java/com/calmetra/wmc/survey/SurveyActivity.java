/*
 * Runs a paged survey whose questions are parsed from the survey_questions.xml asset into a Survey
 * shared by the activity and its SurveyPageAdapter. The pager shows one fragment per question plus
 * a final page; the Next action copies the current fragment's answers into the Survey and only
 * advances when the survey says they are valid, while Previous steps back without checking.
 * Reaching the last page hides the navigation bar and adds a Done action to the top bar, which
 * builds the XML report on a background thread, stores the do-not-show flag and closes the
 * activity. Bullets mirror the current page, and the question list with its answers survives
 * recreation through the saved-instance bundle.
 */
package com.calmetra.wmc.survey;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.InputStream;

public class SurveyActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ActionBar mActionBarTop;
    /**
     * Holds the questions and the answers stored so far; the adapter reads the same object, and
     * onRestoreInstanceState swaps its question list for the saved one.
     */
    private Survey mSurvey;
    private SurveyPageAdapter mSurveyPageAdapter;
    private ActionBar mActionBarSurveyNavigation;
    private LinearLayout mSurveyBullets;
    private SurveyViewPager mSurveyViewPager;

    public SurveyActivity() {
        // TAG is a field inherited from BaseActivity, so it is set here rather than declared in
        // this class.
        TAG = "SurveyActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //lock rotation for phones
        if (!DeviceUtils.isTablet()) {
            // Set portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.survey_layout);

        InputStream xmlInputStream;
        try {
            xmlInputStream = this.getAssets().open("survey_questions.xml");
            // The survey is parsed before the adapter is built because the adapter's page count
            // comes from the question count; if the asset cannot be read, the catch below leaves
            // every view field unset.
            mSurvey = SurveyXmlParser.readXmlSurvey(this.getApplicationContext(), xmlInputStream);

            mActionBarTop = (ActionBar) findViewById(R.id.action_bar_top);
            mActionBarSurveyNavigation = (ActionBar) findViewById(R.id.action_bar_survey_navigation);
            mSurveyBullets = (LinearLayout) findViewById(R.id.survey_bullets);

            mSurveyPageAdapter = new SurveyPageAdapter(mSurvey, getSupportFragmentManager());
            mSurveyViewPager = (SurveyViewPager) findViewById(R.id.survey_question_vp);
            // Paging is turned off here, and in this class the page only changes through
            // setCurrentItem in goToNextPage and goToPreviousPage.
            mSurveyViewPager.setPagingEnable(false);
            mSurveyViewPager.setAdapter(mSurveyPageAdapter);
            // Registering this activity makes onPageSelected keep the bullets in step with every
            // page change.
            mSurveyViewPager.setOnPageChangeListener(this);
            mSurveyViewPager.setPageMargin(50);

            // Bullets are created only after the adapter is set, since their count is the
            // adapter's page count; page 0 is then marked as selected.
            createBullets();
            updateBullets(0);
            setActionBarTop();
            setActionbarSurveyNavigation();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setActionBarTop() {
        mActionBarTop.setDisplayOptions(33);
        // Back closes the survey with RESULT_CANCELED, and no report is built.
        mActionBarTop.setBackAction(new Action("Back").setTitle(getString(R.string.survey)).setAction(new Action.IAction() {
            @Override
            public void execute() {
                final Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }));
    }

    private void setActionbarSurveyNavigation() {
        mActionBarSurveyNavigation
                .setDisplayOptions(32);
        // Previous goes on the left and Next on the right; option 32 is the same value
        // goPreviousPage restores on returning to the first page.
        mActionBarSurveyNavigation.newActionsLeftTransaction().addAction(getPreviousPageAction()).commit();
        mActionBarSurveyNavigation.newActionsTransaction().addAction(getNextPageAction()).commit();
    }

    private void goToNextPage() {
        try {
            int currentPosition = mSurveyViewPager.getCurrentItem();
            // instantiateItem returns the fragment the adapter already holds for this position, so
            // getAnswers reads what the user has entered on screen.
            SurveyQuestionBaseFragment currentFragment =
                    (SurveyQuestionBaseFragment) mSurveyPageAdapter.instantiateItem(mSurveyViewPager, mSurveyViewPager.getCurrentItem());
            if (currentFragment != null) {
                Bundle selectedAnswerBundle = currentFragment.getAnswers();
                if (selectedAnswerBundle != null) {
                    // The answer is stored before it is checked, so an invalid answer still
                    // replaces the stored one, and the page does not move.
                    mSurvey.setAnswerToQuestionAtIndex(currentPosition, selectedAnswerBundle);
                    if (mSurvey.isAnswerValidForQuestionAtIndex(currentPosition)) {
                        // Because getItemPosition returns POSITION_NONE, this rebuilds the page
                        // fragments from the current Survey data.
                        mSurveyPageAdapter.notifyDataSetChanged();
                        mSurveyViewPager.setCurrentItem((mSurveyViewPager.getCurrentItem() + 1), true);
                        mActionBarSurveyNavigation.setDisplayOptions(40);
                        hideKeyboard();
                    } else {
                        showMessage(this.getString(R.string.survey_answer_question), Toast.LENGTH_LONG);
                    }
                } else {
                    showMessage(this.getString(R.string.survey_answer_question), Toast.LENGTH_LONG);
                }
            }
            // The pager is still on item 0 only when the first page's answer was missing or
            // invalid.
            if (mSurveyViewPager.getCurrentItem() == 0) {
                mActionBarSurveyNavigation.setDisplayShowBackEnabled(false);
            }

            // Checked after the move: with three questions, a valid answer on item 2 moves to item
            // 3, which equals getCount() - 1, so the final-page setup runs.
            if (mSurveyViewPager.getCurrentItem() == mSurveyPageAdapter.getCount() - 1) {
                mActionBarSurveyNavigation.setVisibility(View.GONE);
                mActionBarTop.newActionsTransaction().addAction(getDoneAction()).commit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Going back saves and validates nothing; on item 0 nothing happens, and stepping to item 0
     * restores option 32 as set in setActionbarSurveyNavigation.
     */
    private void goToPreviousPage() {
        int currentPosition = mSurveyViewPager.getCurrentItem();
        if (currentPosition != 0) {
            if (currentPosition - 1 == 0) {
                mActionBarSurveyNavigation.setDisplayOptions(32);
            }
            mSurveyPageAdapter.notifyDataSetChanged();
            mSurveyViewPager.setCurrentItem(currentPosition - 1, true);
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        // Hide opened keyboard
        View view = this.getCurrentFocus();
        // When nothing has focus, a new View is used so Utils.hideKeyboard always gets a non-null
        // view.
        if (view == null) {
            view = new View(this);
        }
        Utils.hideKeyboard(view);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save to parcelable list
        outState.putParcelableArrayList("questionList", mSurvey.getQuestionList());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate has parsed the XML again, so the saved questions replace the
        // fresh ones. A middle page gets the same options as after advancing, the last page gets
        // the closing-page setup, and the first page keeps what onCreate set.
        super.onRestoreInstanceState(savedInstanceState);
        // restore from parcelable
        mSurvey.setQuestionList(savedInstanceState.getParcelableArrayList("questionList"));
        // With three questions the adapter has four pages: items 1 and 2 take the first branch,
        // and item 3 takes the second.
        if (mSurveyViewPager.getCurrentItem() > 0 && mSurveyViewPager.getCurrentItem() != mSurveyPageAdapter.getCount() - 1) {
            mActionBarSurveyNavigation.setDisplayOptions(40);
        } else if (mSurveyViewPager.getCurrentItem() > 0 && lastPosition(mSurveyViewPager.getCurrentItem())) {
            mActionBarSurveyNavigation.setVisibility(View.GONE);
            mActionBarTop.newActionsTransaction().addAction(getDoneAction()).commit();
        }
    }

    // BULLET METHODS

    private void createBullets() {
        // Existing bullets are removed first, so calling this again does not duplicate them.
        mSurveyBullets.removeAllViewsInLayout();
        int numberOfPages = mSurveyPageAdapter.getCount();
        for (int i = 0; i < numberOfPages; i++) {
            // Inflating with attach set to true adds one bullet per page, including the final
            // page.
            getLayoutInflater().inflate(R.layout.survey_bullet, mSurveyBullets, true);
        }
    }

    private void updateBullets(int position) {
        // Exactly one child is selected when position is in range; an out-of-range position leaves
        // every bullet unselected.
        for (int i = 0; i < mSurveyBullets.getChildCount(); i++) {
            if (i == position) {
                mSurveyBullets.getChildAt(i).setSelected(true);
            } else {
                mSurveyBullets.getChildAt(i).setSelected(false);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Called for programmatic setCurrentItem moves too, which are the only page changes this
        // class makes.
        updateBullets(position);
    }

    private boolean lastPosition(final int position) {
        // True only for the final page, whose index is the question count, because getCount adds
        // one page.
        return position == mSurveyPageAdapter.getCount() - 1;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds the survey's XML report off the main thread; the Done action starts it right before
     * finishing the activity.
     */
    private class ProcessSurvey extends AsyncTask<Void, Void, Void> {


        public ProcessSurvey() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mSurvey != null) {
                mSurvey.createXmlReport();
            }
            return null;
        }
    }

    private void showMessage(final String message, final int duration) {
        // Posting to the UI thread lets this be called from any thread, since a Toast must be
        // shown on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SurveyActivity.this, message, duration).show();
            }
        });
    }

  // ----------------------------------------------------------------------------------------
    //                                    ACTIONBAR ACTIONS
    // ----------------------------------------------------------------------------------------

    private Action getNextPageAction() {
        // The icon comes from a theme attribute, so it follows the current theme.
        return new Action("Next").setIcon(BaseActivity.getAttributeId(R.attr.surveyNavigationForward)).setTitle(R.string.survey_next)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        goToNextPage();
                    }
                });
    }

    private Action getPreviousPageAction() {
        return new Action("Previous").setIcon(BaseActivity.getAttributeId(R.attr.surveyNavigationBack)).setTitle(R.string.survey_previous)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        goToPreviousPage();
                    }
                });
    }

    private Action getDoneAction() {
        // Done only acts on the last page; it writes the survey_pop_up_not_show_again flag that
        // SurveyAlarmReceiver checks before offering the survey again, and it finishes without
        // calling setResult.
        return new Action("Done").setIcon(BaseActivity.getAttributeId(R.attr.actionBarDoneIcon)).setTitle(R.string.survey_done)
                .setShowWithText(true)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        int currentPosition = mSurveyViewPager.getCurrentItem();
                        if (lastPosition(currentPosition)) {
                            new ProcessSurvey().execute();
                            Preferences.putBoolean(getApplicationContext(), "survey_pop_up_not_show_again", true);
                            finish();
                        }
                    }
                });
    }
}
