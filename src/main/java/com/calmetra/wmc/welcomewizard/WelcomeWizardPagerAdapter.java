package com.calmetra.wmc.welcomewizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;
import com.calmetra.wmc.welcomewizard.pages.IWelcomeWizardPage;
import com.calmetra.wmc.welcomewizard.pages.WelcomeWizardDefaultPageFragment;

import java.util.List;

/**
 * Adapter for the welcome wizard pages
 */
public class WelcomeWizardPagerAdapter extends TaggedFragmentPagerAdapter
{
    /**
     * This is the same list instance the fragment filtered, not a copy, so getCount reflects any
     * later change to it.
     */
    private List<WelcomeWizardPageData> mPages;

    /**
     * Instantiate a new adapter
     *
     * @param fm    Parent FragmentManager
     * @param pages Pages to show
     */
    public WelcomeWizardPagerAdapter(final FragmentManager fm, final List<WelcomeWizardPageData> pages)
    {
        super(fm);
        mPages = pages;
    }

    /**
     * Obtain the data item for the requested page
     *
     * @param position Page position
     * @return WelcomeWizardPageData instance
     */
    public WelcomeWizardPageData getItemData(final int position)
    {
        return mPages.get(position);
    }

    @Override
    public Fragment getItem(int position)
    {
        // Each call builds a new fragment from the page data at this position.
        WelcomeWizardPageData data = mPages.get(position);
        return makeFragment(data);
    }

    @Override
    public int getCount()
    {
        return mPages.size();
    }

    /**
     * Build a fragment of the requested custom type
     *
     * @param data WelcomeWizardPageData with custom type
     * @return The new fragment
     */
    private Fragment makeFragment(final WelcomeWizardPageData data)
    {
        Fragment fragment = null;
        String className = data.getFragment();
        // A null or empty class name falls back to the default page, built from the title, image
        // and text ids.
        if (!TextUtils.isEmpty(className))
        {
            try
            {
                Class<?> cls = Class.forName(className);
                Class<?> base = BaseFragment.class;
                // The class must extend BaseFragment and implement IWelcomeWizardPage. The wizard
                // fragment casts every page to IWelcomeWizardPage.
                if (base.isAssignableFrom(cls) && IWelcomeWizardPage.class.isAssignableFrom(cls))
                {
                    cls.asSubclass(BaseFragment.class);
                    // newInstance needs an accessible no-argument constructor. Any failure here is
                    // caught below and leaves the fragment null.
                    fragment = (Fragment) cls.newInstance();
                }
                else
                {
                    ReportManagerAPI.warn("WelcomeWizardPagerAdapter", "makeFragment. Invalid class. cls=" + cls);
                }
            }
            catch (Exception e)
            {
                // Any exception during class lookup or instantiation is logged, and null is
                // returned.
                ReportManagerAPI.error("WelcomeWizardPagerAdapter", "makeFragment. Failed obtaining a fragment. className=" + className + "; error: " + e.getMessage());
            }
        }
        else
        {
            fragment = WelcomeWizardDefaultPageFragment.newInstance(data);
        }

        return fragment;
    }

}
