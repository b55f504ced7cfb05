package com.calmetra.wmc.calls.conference;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Pager adapter of the conference participants grids: one page per fragment of the list it is
 * given, which the pager keeps up to date (then calls notifyDataSetChanged).
 */
public class ConferenceParticipantsPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragments;

    public ConferenceParticipantsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // A fragment no longer in the list is dropped when the data changes.
        int position = mFragments.indexOf(object);
        return position < 0 ? POSITION_NONE : position;
    }
}
