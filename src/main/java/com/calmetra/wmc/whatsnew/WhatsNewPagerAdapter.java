package com.calmetra.wmc.whatsnew;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;
import com.calmetra.wmc.welcomewizard.pages.IWelcomeWizardPage;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.List;

/**
 * Pager adapter of the what's new pages: a page names its own fragment class, or gets the default
 * page built from its title, text and image.
 */
public class WhatsNewPagerAdapter extends TaggedFragmentPagerAdapter {

    private List<WhatsNewPage> mPages;

    public WhatsNewPagerAdapter(FragmentManager fm, List<WhatsNewPage> pages) {
        super(fm);
        mPages = pages;
    }

    public WhatsNewPage getItemData(int position) {
        return mPages.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        WhatsNewPage data = mPages.get(position);
        Fragment fragment = null;
        String className = data.getFragment();
        if (!TextUtils.isEmpty(className)) {
            try {
                Class<?> cls = Class.forName(className);
                // The class must be a BaseFragment implementing IWelcomeWizardPage, as the what's
                // new fragment casts every page to IWelcomeWizardPage.
                if (BaseFragment.class.isAssignableFrom(cls) && IWelcomeWizardPage.class.isAssignableFrom(cls)) {
                    fragment = (Fragment) cls.newInstance();
                } else {
                    ReportManagerAPI.warn("WhatsNewPagerAdapter", "getItem. Invalid class. cls=" + cls);
                }
            } catch (Exception e) {
                ReportManagerAPI.error("WhatsNewPagerAdapter", "getItem. Failed obtaining a fragment. className="
                        + className + "; error: " + e.getMessage());
            }
        } else {
            fragment = WhatsNewDefaultPageFragment.newInstance(data);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
