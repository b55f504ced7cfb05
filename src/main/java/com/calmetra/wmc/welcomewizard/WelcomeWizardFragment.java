package com.calmetra.wmc.welcomewizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.CirclePageIndicator;
import com.calmetra.wmc.components.CustomViewPager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.welcomewizard.pages.IWelcomeWizardPage;

import it.fastweb.tryllo.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This fragment displays the welcome wizard pages. The pages, images and text for this activity are all
 * defined in a json file located in assets/welcomewizard/config.json.
 */
public class WelcomeWizardFragment extends BaseFragment implements ViewPager.OnPageChangeListener
{
    private CustomViewPager mViewPager;
    private CirclePageIndicator mIndicators;
    private WelcomeWizardPagerAdapter mAdapter;

    private TextView mSkipButton;
    private TextView mStartNowButton;
    private int mCurrentPage;

    /**
     * Support style definitions for the skip button
     */
    private enum SkipStyle
    {
        /**
         * The values are bit flags tested against the attribute data. NONE's 0 can never pass the
         * test below, so NONE is only the fallback.
         */
        NONE(0),
        UNDERLINE(1);

        private int mValue;

        SkipStyle(final int value)
        {
            mValue = value;
        }

        private int value()
        {
            return mValue;
        }

        public static SkipStyle fromConfig(int attr)
        {
            int value = BaseActivity.getAttributeData(attr);
            for (SkipStyle val : SkipStyle.values())
            {
                // The first value whose bit is set wins. For example, attribute data 1 gives
                // UNDERLINE and data 0 gives NONE.
                if ((val.value() & value) > 0)
                {
                    return val;
                }
            }

            return SkipStyle.NONE;
        }
    }

    /**
     * Instantiate a new fragment
     */
    public WelcomeWizardFragment()
    {
        TAG = "WelcomeWizardFragment";
    }

    /**
     * Obtain a new fragment instance
     *
     * @return New fragment instance
     */
    public static WelcomeWizardFragment newInstance()
    {
        return new WelcomeWizardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.oobe_wizard_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Restore state
        if (savedInstanceState != null)
        {
            // The page is restored here, before setUIComponents, because setUIComponents applies
            // mCurrentPage to the pager.
            mCurrentPage = savedInstanceState.getInt("CURRENT_PAGE_SAVED", 0);
        }

        setUIComponents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save state
        outState.putInt("CURRENT_PAGE_SAVED", mCurrentPage);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The pager listener is attached only between onResume and onPause.
        if (mViewPager != null)
        {
            mViewPager.addOnPageChangeListener(this);
        }
    }

    @Override
    public void onPause()
    {
        if (mViewPager != null)
        {
            mViewPager.removeOnPageChangeListener(this);
        }
        super.onPause();
    }

    /**
     * Set the UI components
     */
    private void setUIComponents()
    {
        List<WelcomeWizardPageData> pages = WelcomeWizardConfigParser.parse();
        // Remove pages that are not to be shown
        selectPages(pages);
        if (pages.isEmpty())
        {
            ReportManagerAPI.warn(TAG, "No pages to show. Welcome wizard will be finished.");
            // When there are no pages the activity closes without recording any shown pages or the
            // wizard-shown flag.
            getActivity().finish();
        }
        else
        {
            // Create the wizard adapter
            mAdapter = new WelcomeWizardPagerAdapter(getChildFragmentManager(), pages);

            // Setup the Viewpager holding all steps
            mViewPager = (CustomViewPager) getView().findViewById(R.id.pager);
            // With the limit equal to the page count, every page fragment stays alive. getPage()
            // and finish() rely on this because they reach pages other than the current one.
            mViewPager.setOffscreenPageLimit(pages.size());
            mViewPager.setAdapter(mAdapter);
            // The pager starts on page 0 on a first launch, or on the restored page after
            // recreation.
            mViewPager.setCurrentItem(mCurrentPage);

            mStartNowButton = (TextView) getView().findViewById(R.id.start_now_button);
            mSkipButton = (TextView) getView().findViewById(R.id.wizard_skip_button);
            mIndicators = (CirclePageIndicator) getView().findViewById(R.id.indicators);

            // The pager, adapter and all three views must be assigned before this call.
            updateButtonsVisibility();

            // Apply attribute-based configuration to the skip button
            switch (SkipStyle.fromConfig(BaseActivity.getAttributeId(R.attr.wizard_skip_button_style)))
            {
                case UNDERLINE:
                    // The localized label is wrapped in <u> tags so that it renders underlined.
                    mSkipButton.setText(Html.fromHtml("<u>" + getString(R.string.oobe_wizard_skip) + "</u>"));
                    break;

                case NONE:
                default:
                    mSkipButton.setText(R.string.oobe_wizard_skip);
                    break;
            }

            // Set the click listeners on buttons
            mSkipButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickSkipStartButtons();
                }
            });

            mStartNowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onClickSkipStartButtons();
                }
            });

            // Add some space between pages
            TypedValue typed = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.oobeWizardPageMargin, typed, true);
            int pageMargin = typed.data;
            // complexToFloat keeps only the number and drops the unit. For example, a margin of
            // 8dp becomes 8 pixels, with no density scaling.
            pageMargin = (int) TypedValue.complexToFloat(pageMargin);
            mViewPager.setPageMargin(pageMargin);

            // Set the indicators ViewPager
            mIndicators.setViewPager(mViewPager);

            // Store the date the wizard was first shown
            Preferences.setFirstWizardShownDate();

            // Save application version
            Preferences.setApplicationVersionCode(Utils.getApplicationVersionCode());

            // If it is a phone, lock the orientation to portrait
            if (!DeviceUtils.isTablet())
            {
                // Orientation is locked to portrait only on non-tablet devices.
                Utils.lockDeviceOrientationInPortrait(getActivity());
            }
        }
    }

    /**
     * A listener for the {@link #mSkipButton} and {@link #mStartNowButton} buttons
     * <p/>
     * If a mandatory page is ahead, it will focus that page. Otherwise it will finish the wizard.
     */
    private void onClickSkipStartButtons()
    {
        int currentPageIndex = mViewPager.getCurrentItem();
        // Only the current page is validated. Pages before it are not checked again here.
        if (getPage(currentPageIndex).validateUserData(true))
        {
            // See if there's a mandatory page ahead
            for (int i = 1 + currentPageIndex; i < mAdapter.getCount(); i++)
            {
                // The pager jumps to the first mandatory page after the current one, and the user
                // must press again to leave. With no mandatory page ahead, the wizard finishes.
                if (mAdapter.getItemData(i).isMandatory())
                {
                    // Move to it
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }

            // No mandatory page -> leave
            finish();
        }
    }

    /**
     * Finish the welcome wizard
     */
    private void finish()
    {
        // Get the welcome wizard pages that were already shown
        Set<String> wizardPagesToShow = Preferences.getWelcomeWizardPagesShown();
        // Null means no earlier wizard has stored any shown pages.
        if (wizardPagesToShow == null)
        {
            wizardPagesToShow = new HashSet<>();
        }

        // execute() runs on every displayed page in index order, including pages the user skipped.
        // Every id is added, even for pages with can_show_again=true, and the Set collapses ids
        // already present.
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            Fragment f = mAdapter.getFragment(mViewPager, String.valueOf(i));
            IWelcomeWizardPage fa = (IWelcomeWizardPage) f;
            fa.execute();
            WelcomeWizardPageData data = mAdapter.getItemData(i);
            wizardPagesToShow.add(data.getId());
        }

        // Update the pages shown with those from the just finished Welcome Wizard
        Preferences.setWelcomeWizardPagesShown(wizardPagesToShow);

        // Mark the wizard as shown
        Preferences.setWizardShown(WmcApplication.getContext());

        // Close the activity
        getActivity().finish();
    }

    /**
     * Callback called when the scroll state changes. Useful for discovering when the user begins dragging, when the
     * pager is automatically settling to the current page, or when it is fully stopped/idle.
     *
     * @param state The new scroll state
     */
    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part of a programmatically initiated
     * smooth scroll or a user initiated touch scroll
     *
     * @param position             Position index of the first page currently being displayed.
     *                             Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset       Value from [0, 1) indicating the offset from the page at position
     * @param positionOffsetPixels Value in pixels indicating the offset from position
     */
    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels)
    {
    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not necessarily complete.
     *
     * @param position Position index of the new selected page
     */
    @Override
    public void onPageSelected(int position)
    {
        // mCurrentPage must be set before enablePageSwipe, because that method validates the page
        // at this index.
        mCurrentPage = position;
        enablePageSwipe();
        updateButtonsVisibility();
        Utils.hideKeyboard(getActivity());
    }

    /**
     * Select which pages should be shown
     */
    private void selectPages(List<WelcomeWizardPageData> pages)
    {
        // This edits the caller's list in place. It must run before the adapter is created,
        // because the adapter keeps this same list.
        Iterator nIter = pages.iterator();
        while (nIter.hasNext())
        {
            WelcomeWizardPageData pageData = (WelcomeWizardPageData) nIter.next();
            // Inactive pages are always removed. Pages with can_show_again=false are removed only
            // if an earlier finish() recorded their id.
            if (!pageData.isActive())
            {
                nIter.remove();
            }
            else
            {
                // Check if we can show the page
                if (!pageData.canShowAgain())
                {
                    // See if this pages is in the shown pages list
                    Set<String> wizardPagesShown = Preferences.getWelcomeWizardPagesShown();
                    if (wizardPagesShown != null)
                    {
                        if (wizardPagesShown.contains(pageData.getId()))
                        {
                            // No need to show again. Remove it
                            nIter.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the swipe state for the current page and deactivates the start button if the
     * data of any page was not completely filled
     */
    public void notifyChildStateChanged()
    {
        // The start button is enabled only when every page validates. The first page that fails
        // disables it.
        enablePageSwipe();

        // Check if all pages have all the mandatory fields filled. If not, then
        // disable the start now button.
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            if (!getPage(i).validateUserData(false))
            {
                mStartNowButton.setEnabled(false);
                return;
            }
        }

        mStartNowButton.setEnabled(true);
    }

    /** Update the visibility states of the buttons */
    private void updateButtonsVisibility()
    {
        // On the last page the skip button and indicators become INVISIBLE, so they keep their
        // layout space. Elsewhere the start button is GONE.
        if (isOnLastPage())
        {
            mStartNowButton.setVisibility(View.VISIBLE);
            mSkipButton.setVisibility(View.INVISIBLE);
            mIndicators.setVisibility(View.INVISIBLE);
        }
        else
        {
            mStartNowButton.setVisibility(View.GONE);
            mSkipButton.setVisibility(View.VISIBLE);
            mIndicators.setVisibility(View.VISIBLE);
        }
    }

    /** Check if current position is on the last page */
    private boolean isOnLastPage()
    {
        // With a single page, page 0 is also the last page, so only the start button shows.
        return mViewPager.getCurrentItem() == (mAdapter.getCount() - 1);
    }

    /** Obtain a welcome wizard page correspondent to the requested position */
    private IWelcomeWizardPage getPage(int index)
    {
        // The fragment is looked up by its position written as a string. For example, index 2 uses
        // the key "2".
        return ((IWelcomeWizardPage) mAdapter.getFragment(mViewPager, String.valueOf(index)));
    }

    /** Enable swipe in the view pager and indicators if the fragment state is valid */
    private void enablePageSwipe()
    {
        // Swiping stays locked while the current page's data is invalid. The pager and the
        // indicators get the same setting.
        boolean allowSwipe = getPage(mCurrentPage).validateUserData(false);
        mViewPager.setAllowSwipe(allowSwipe);
        mIndicators.setAllowSwipe(allowSwipe);
    }
}
