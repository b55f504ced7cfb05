/*
 * Supplies the survey pager's fragments: one page per question, then a final page. Each question
 * page gets the question as a parcelable "question" argument, and its type chooses the fragment
 * class; an unknown type or a missing question gives a string-image fragment with empty arguments.
 * Because getItemPosition always returns POSITION_NONE, every notifyDataSetChanged rebuilds the
 * pages from the current Survey.
 */
package com.calmetra.wmc.survey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SurveyPageAdapter extends FragmentStatePagerAdapter {

    private Survey mSurvey;

    public SurveyPageAdapter(Survey survey, FragmentManager fm) {
        super(fm);
        this.mSurvey = survey;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result;
        // With three questions getCount is 4, so position 3 is the final fragment and positions 0
        // to 2 map to questions.
        if (position == getCount() - 1) {
            result = SurveyQuestionFinalFragment.newInstance();
        } else {
            final SurveyBaseQuestion question = this.mSurvey.getQuestion(position);
            if (question != null) {
                final Bundle fragmentArguments = new Bundle();
                fragmentArguments.putParcelable("question", this.mSurvey.getQuestion(position));
                switch (question.getQuestionType()) {
                    case TYPE_STRING_IMAGE:
                        SurveyQuestionStringImageFragment stringImageFragment = SurveyQuestionStringImageFragment
                                .newInstance(fragmentArguments);
                        result = stringImageFragment;
                        break;
                    // Free-text questions use the same fragment class as checkbox questions.
                    case TYPE_FREE_TEXT:
                    case TYPE_STRING_CHECKBOX:
                        SurveyQuestionStringCheckBoxFragment checkBoxFragmentFragment = SurveyQuestionStringCheckBoxFragment
                                .newInstance(fragmentArguments);
                        result = checkBoxFragmentFragment;
                        break;
                    case TYPE_IMAGE_RATING:
                        SurveyQuestionImageRatingFragment imageRatingFragment = SurveyQuestionImageRatingFragment
                                .newInstance(fragmentArguments);
                        result = imageRatingFragment;
                        break;
                    case TYPE_STRING_RADIOBUTTON:
                        SurveyQuestionStringRadioButtonFragment StringRadioButtonFragment = SurveyQuestionStringRadioButtonFragment
                                .newInstance(fragmentArguments);
                        result = StringRadioButtonFragment;
                        break;
                    case TYPE_NPS:
                        SurveyQuestionNpsFragment npsFragment = SurveyQuestionNpsFragment.newInstance(fragmentArguments);
                        result = npsFragment;
                        break;
                    // INVALID and any other type not listed get a string-image fragment with no
                    // question argument.
                    default:
                        result = SurveyQuestionStringImageFragment.newInstance(new Bundle());
                        break;
                }

            } else {
                result = SurveyQuestionStringImageFragment.newInstance(new Bundle());
            }
        }
        return result;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to discard and recreate fragments on every notifyDataSetChanged instead
        // of reusing them.
        return FragmentStatePagerAdapter.POSITION_NONE;
    }

    @Override
    public int getCount() {
        // The extra page is the final fragment returned by getItem at position getCount() - 1.
        return mSurvey.getQuestionCount() + 1;
    }
}
