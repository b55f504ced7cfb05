/*
 * Hosts a two-page ViewPager whose first page is ManualLoginFragment and whose second is
 * DebugServicesFragment, with page titles read from string resources. Other code reports a
 * configuration change through setConfigChanged. On each pause, if the flag is set, a
 * configuration-apply intent is broadcast. The flag is never cleared here, so every later pause
 * broadcasts again until setConfigChanged(false) is called.
 */
package com.calmetra.wmc.debugtools.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.login.ui.ManualLoginFragment;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

public class ManualConfigurationActivity extends FragmentActivity {

    private PagerAdapter mPageAdapter;
    /**
     * Starts false, so pausing without any reported change sends no broadcast.
     */
    private boolean mConfigChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manual_configurations_layout);

        mPageAdapter = new ManualConfigurationsPageAdapter(getSupportFragmentManager(), this);
        ViewPager viewPager = (ViewPager) findViewById(R.id.configurations_pager);
        viewPager.setAdapter(mPageAdapter);
    }

    @Override
    protected void onPause() {
        // The flag is logged on every pause, whether or not a broadcast follows.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ManualConfigurationActivity", "Configuration changed: " + mConfigChanged);

        if (mConfigChanged) {
            // Sent before super.onPause(), while the activity is still fully active.
            sendBroadcast(IntentCreator.Config.setConfigAction());
        }

        super.onPause();
    }

    /**
     * Set whether the user's configuration has changed so we can apply the changes
     */
    public void setConfigChanged(boolean configChanged) {
        mConfigChanged = configChanged;
    }

    private static class ManualConfigurationsPageAdapter extends FragmentStatePagerAdapter {

        private String[] mPageTitles;

        public ManualConfigurationsPageAdapter(FragmentManager fm, Context context) {
            super(fm);
            // The page count comes from this array: two titles give getCount() 2, so the pager
            // only asks for positions 0 and 1.
            mPageTitles = new String[]{
                    context.getString(R.string.setting_external_configuration),
                    context.getString(R.string.setting_external_services)
            };
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = ManualLoginFragment.newInstance();
                    break;
                case 1:
                    fragment = DebugServicesFragment.newInstance();
                    break;
                default:
                    // Unreachable while getCount() is 2, because the pager never asks for a
                    // position outside 0 to 1.
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat each existing page as removed on
            // notifyDataSetChanged, so pages are rebuilt rather than reused.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mPageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPageTitles[position];
        }
    }
}
