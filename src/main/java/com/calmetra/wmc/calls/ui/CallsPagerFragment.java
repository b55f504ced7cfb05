package com.calmetra.wmc.calls.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ITabFragment;
import com.calmetra.wmc.calls.ui.dialer.CallsDialerFragment;
import com.calmetra.wmc.components.CustomViewPager;
import com.calmetra.wmc.components.PagerTitleTabs;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;

import it.fastweb.tryllo.R;

/**
 * The Calls tab: a pager with the dialer, the call log and the missed calls.
 */
public class CallsPagerFragment extends BaseFragment implements ITabFragment, ViewPager.OnPageChangeListener {

    public static final int PAGE_DIALER = 0;
    public static final int PAGE_CALL_LOG = 1;
    public static final int PAGE_MISSED_CALLS = 2;
    private static final int PAGE_COUNT = 3;

    private CustomViewPager mViewPager;
    private PagerTitleTabs mTabs;
    private CallsPagerAdapter mAdapter;
    private boolean mAllowTabSelect = true;
    /** Number to put in the dialer once it is shown. */
    private String mPendingDialerNumber;

    public CallsPagerFragment() {
        TAG = "CallsPagerFragment";
    }

    public static CallsPagerFragment newInstance() {
        return new CallsPagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");
        return inflater.inflate(R.layout.calls_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new CallsPagerAdapter(getChildFragmentManager());
        mViewPager = (CustomViewPager) getView().findViewById(R.id.vp_calls);
        // Every page stays alive, so getPage finds each of them.
        mViewPager.setOffscreenPageLimit(PAGE_COUNT);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);

        mTabs = (PagerTitleTabs) getView().findViewById(R.id.tabs_calls);
        mTabs.setViewPager(mViewPager);
        for (int i = 0; i < PAGE_COUNT; i++) {
            mTabs.addTab(mAdapter.getPageTitle(i).toString(), PAGE_COUNT);
        }
        allowTabSelect(mAllowTabSelect);

        // The tab opens on the call log, unless the dialer was asked for before the view existed.
        if (mPendingDialerNumber != null) {
            switchToDialer(mPendingDialerNumber);
        } else {
            mViewPager.setCurrentItem(PAGE_CALL_LOG);
        }
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    public CustomViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Enables or disables changing the page through the tabs.
     */
    public void allowTabSelect(boolean allow) {
        mAllowTabSelect = allow;
        if (mTabs != null) {
            for (int i = 0; i < mTabs.getChildCount(); i++) {
                mTabs.getChildAt(i).setEnabled(allow);
            }
        }
    }

    /**
     * @return true if the page at index is the one shown
     */
    public boolean isFragmentVisible(int index) {
        return mViewPager != null && isVisible() && getUserVisibleHint() && mViewPager.getCurrentItem() == index;
    }

    public void switchToMissedCalls() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(PAGE_MISSED_CALLS);
        }
    }

    /**
     * Shows the dialer with number typed in it.
     */
    public void switchToDialer(final String number) {
        if (mViewPager == null) {
            mPendingDialerNumber = number;
            return;
        }
        mPendingDialerNumber = null;
        mViewPager.setCurrentItem(PAGE_DIALER);
        // The dialer page gets its view once the pager has laid its pages out.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                Fragment dialer = getPage(PAGE_DIALER);
                if (dialer instanceof CallsDialerFragment && dialer.getView() != null) {
                    ((CallsDialerFragment) dialer).setNumber(number);
                }
            }
        });
    }

    /**
     * Reloads the call log pages: each one is detached and attached again, so it loads the
     * history anew.
     */
    public void updateEntries() {
        if (mViewPager == null || !isAdded()) {
            return;
        }
        for (int page : new int[] {PAGE_CALL_LOG, PAGE_MISSED_CALLS}) {
            Fragment fragment = getPage(page);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
            }
        }
    }

    private Fragment getPage(int position) {
        return mAdapter == null ? null : mAdapter.getFragment(mViewPager, String.valueOf(position));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The pages follow the visible one through their menu visibility.
        for (int i = 0; i < PAGE_COUNT; i++) {
            Fragment fragment = getPage(i);
            if (fragment != null) {
                fragment.setMenuVisibility(i == position);
            }
        }
        if (position != PAGE_DIALER) {
            // The user looks at the call log: its missed calls are seen.
            HistoryAPI.markAllAsDisplayedForUri(success -> { }, CallEntry.TYPE, null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class CallsPagerAdapter extends TaggedFragmentPagerAdapter {

        CallsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_CALL_LOG:
                    return CallsLogFragment.newInstance(HistoryDefinitions.CallsFilter.TERMINATED, position);
                case PAGE_MISSED_CALLS:
                    return CallsLogFragment.newInstance(HistoryDefinitions.CallsFilter.MISSED, position);
                default:
                    return CallsDialerFragment.newInstance(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_CALL_LOG:
                    return getString(R.string.calls_tab_call_log);
                case PAGE_MISSED_CALLS:
                    return getString(R.string.calls_tab_missed_calls);
                default:
                    return getString(R.string.calls_tab_dialer);
            }
        }
    }
}
