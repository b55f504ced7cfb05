package com.calmetra.wmc.whatsnew;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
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
 * Fragment class that represents the what's new tour based on
 * ViewPager with indicators
 *
 */
public class WhatsNewFragment extends BaseFragment implements OnPageChangeListener {
    // the views of the indicators and the view pager
    private CirclePageIndicator mIndicators;
    private CustomViewPager mViewPager;
    // the views of the skip and start buttons
    private TextView mSkipButton;
    private TextView mStartNowButton;

    // the adapter for the view pager
    private WhatsNewPagerAdapter mAdapter;

    // the current page index, used for rotating the device
    private int mCurrentPage;

    public WhatsNewFragment() {
        TAG = "WhatsNewFragment";
        mCurrentPage = 0;
    }

    public static WhatsNewFragment newInstance() {
        return new WhatsNewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");

        // On tablets the fragment is shown as a dialog. It cannot be cancelled, so it closes only
        // through finish().
        if (DeviceUtils.isTablet()) {
            if (getDialog() != null) {
                getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
                getDialog().getWindow().setDimAmount(0.5F);
                getDialog().setCanceledOnTouchOutside(false);
            } else {
                super.setShowsDialog(false);
            }
            setCancelable(false);
        }

        return inflater.inflate(R.layout.whats_new_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the page index saved in onSaveInstanceState so rotation keeps the user on the
        // same page.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt("CURRENT_PAGE_SAVED", 0);
        }
        setUIComponents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("CURRENT_PAGE_SAVED", mCurrentPage);
        super.onSaveInstanceState(outState);
    }

    /**
     * The listener is attached only while resumed and removed in onPause, so page callbacks never
     * reach a paused fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        super.onPause();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The current index is recorded first, because enablePageSwipe() validates the page at
        // mCurrentPage.
        mCurrentPage = position;
        enablePageSwipe();
        updateButtonsVisibility();
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Setup UI components
     */
    private void setUIComponents() {
        if (getView() == null) {
            return;
        }

        // If the config is missing or has no pages, the activity is closed before any view is set
        // up.
        List<WhatsNewPage> pages = WhatsNewConfigParser.getWhatsNewPages();
        // Removes already-shown pages from the list in place, before the adapter is built from it.
        if (pages != null) {
            selectPages(pages);
        }
        if (pages == null || pages.isEmpty()) {
            ReportManagerAPI.warn(TAG, "No pages to show. Whats new will be finished.");
            // Nothing to show for this version: store it as finish() does, or the home opens the
            // what's new again on its next resume.
            Preferences.setApplicationVersionCode(Utils.getApplicationVersionCode());
            if (DeviceUtils.isTablet()) {
                dismiss();
            } else {
                getActivity().finish();
            }
            return;
        }

        // setup view pager
        mViewPager = (CustomViewPager) getView().findViewById(R.id.whats_new_viewpager);
        mViewPager.setCurrentItem(mCurrentPage);

        // setup skip and start now buttons
        mSkipButton = (TextView) getView().findViewById(R.id.whats_new_skip);
        mStartNowButton = (TextView) getView().findViewById(R.id.whats_new_start);

        // the skip button can show an underline depending on the
        // whatsnew_skip_button_style attribute
        switch (SkipStyle.fromConfig(BaseActivity.getAttributeId(R.attr.whatsnew_skip_button_style))) {
            case UNDERLINE:
                mSkipButton.setText(Html.fromHtml("<u>" + getString(R.string.oobe_wizard_skip) + "</u>"));
                break;
            case NONE:
            default:
                mSkipButton.setText(getString(R.string.oobe_wizard_skip));
                break;
        }

        mSkipButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickSkipStartButtons();
            }
        });
        mStartNowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickSkipStartButtons();
            }
        });

        // setup the view pager
        mAdapter = new WhatsNewPagerAdapter(getChildFragmentManager(), pages);
        mViewPager.setAdapter(mAdapter);
        // Keeps every page's fragment alive, because finish() and notifyChildStateChanged() look
        // up every index through getPage().
        mViewPager.setOffscreenPageLimit(pages.size());

        // setup the indicators
        mIndicators = (CirclePageIndicator) getView().findViewById(R.id.whats_new_indicators);
        mIndicators.setViewPager(mViewPager);
        updateButtonsVisibility();

        // lock orientation of device if it's not a tablet
        if (!DeviceUtils.isTablet()) {
            Utils.lockDeviceOrientationInPortrait(getActivity());
        }
    }

    /**
     * Method used when the skip or start button are touched. If there is a
     * mandatory page after the current one, it will go to that page, if not,
     * this will finish the whats new.
     */
    private void onClickSkipStartButtons() {
        int currentPageIndex = mViewPager.getCurrentItem();
        if (getPage(currentPageIndex).validateUserData(true)) {
            // get next page
            for (int i = currentPageIndex + 1; i < mAdapter.getCount(); i++) {
                WhatsNewPage data = mAdapter.getItemData(i);
                if (data.isMandatory()) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }

            // if there are no other mandatory pages, just finish the what's new
            finish();
        }
    }

    /**
     * Finishes the what's new
     */
    private void finish() {
        // save performed steps to preferences
        Set<String> pages = Preferences.getWelcomeWizardPagesShown();
        if (pages == null) {
            pages = new HashSet<>();
        }

        for (int i = 0; i < mAdapter.getCount(); i++) {
            IWelcomeWizardPage page = getPage(i);
            page.execute();

            WhatsNewPage pageData = mAdapter.getItemData(i);
            pages.add(pageData.getId());
        }

        Preferences.setWelcomeWizardPagesShown(pages);

        // save current application version in preferences
        Preferences.setApplicationVersionCode(Utils.getApplicationVersionCode());

        if (DeviceUtils.isTablet()) {
            dismiss();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Update the buttons visibility depending on the currently shown page
     */
    private void updateButtonsVisibility() {
        // On the last page, Skip and the indicators become INVISIBLE and keep their space, while
        // Start is shown. On other pages Start is GONE.
        if (isOnLastPage()) {
            mStartNowButton.setVisibility(View.VISIBLE);
            mSkipButton.setVisibility(View.INVISIBLE);
            mIndicators.setVisibility(View.INVISIBLE);
        } else {
            mStartNowButton.setVisibility(View.GONE);
            mSkipButton.setVisibility(View.VISIBLE);
            mIndicators.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the last page of the what's new is being shown
     *
     * @return whether the current page is the last one
     */
    private boolean isOnLastPage() {
        // With an adapter count of 0 the last index is -1.
        return mViewPager.getCurrentItem() == mAdapter.getCount() - 1;
    }

    /**
     * Given a index, returns the corresponding page
     *
     * @param pageIndex the index of the page
     * @return the page
     */
    private IWelcomeWizardPage getPage(int pageIndex) {
        return (IWelcomeWizardPage) mAdapter.getFragment(mViewPager, String.valueOf(pageIndex));
    }

    /**
     * Removes the pages that were already shown once, given the data of the pages of the what's new
     *
     * @param pages the pages of the what's new
     */
    private void selectPages(List<WhatsNewPage> pages) {
        // Ids are stored by finish(). A null set means nothing has been shown yet, so every page
        // is kept.
        Set<String> shownIds = Preferences.getWelcomeWizardPagesShown();
        for (Iterator<WhatsNewPage> it = pages.iterator(); it.hasNext(); ) {
            WhatsNewPage pageData = it.next();
            if (shownIds != null && shownIds.contains(pageData.getId())) {
                it.remove();
            }
        }
    }

    /**
     * Callback used to notify the wizard that some information contained in one of the fragments has been changed, and toggle the buttons accordingly
     */
    public void notifyChildStateChanged() {
        enablePageSwipe();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            IWelcomeWizardPage page = getPage(i);
            if (page.validateUserData(false) == false) {
                mStartNowButton.setEnabled(false);
                return;
            }
        }
        mStartNowButton.setEnabled(true);
    }
    
    /**
     * Swiping is locked on both the pager and the indicators while the current page is invalid.
     */
    private void enablePageSwipe() {
        boolean isPageValid = getPage(mCurrentPage).validateUserData(false);
        mViewPager.setAllowSwipe(isPageValid);
        mIndicators.setAllowSwipe(isPageValid);
    }

    public enum SkipStyle {
        NONE(0),
        UNDERLINE(1);

        private int mValue;

        SkipStyle(int flag) {
            mValue = flag;
        }

        private int value() {
            return mValue;
        }

        /**
         * Get the skip style from the theme configuration
         *
         * @param attrId the id of the skip style configuration
         * @return the equivalent SkipStyle object
         */
        public static SkipStyle fromConfig(int attrId) {
            int val = BaseActivity.getAttributeData(attrId);
            for (SkipStyle skip : SkipStyle.values()) {
                if ((skip.value() & val) > 0) {
                    return skip;
                }
            }
            return NONE;
        }
    }
}
