/*
 * Row of text tabs kept in step with a CustomViewPager. addTab inflates one tab per call; tapping
 * a tab selects it and moves the pager, and page changes in the pager select the matching tab.
 * mCurrentSelection is the index shared by both directions, and tabs match pages by child index.
 * setViewPager must be called before any tab is tapped, because onTabPressed moves the pager
 * directly.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

public class PagerTitleTabs extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * Index of the selected tab, compared against child positions; tab 0 is selected until
     * changed.
     */
    private int                  mCurrentSelection = 0;

    private CustomViewPager mViewPager;

    public PagerTitleTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerTitleTabs(Context context) {
        super(context);
    }

    /* **********************************************************************************
     * *************************************** PUBLIC ***********************************
       ********************************************************************************** */

    public void addTab(String title, int totalItems) {
        TextView entry = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_entry, this, false);
        entry.setText(title);
        entry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabPressed(v);
            }
        });
        // The tab is not added yet, so getChildCount() is its future index; with the default
        // selection 0 the first tab starts selected.
        entry.setSelected(mCurrentSelection == getChildCount());
        // The first tab gets the start background and the tab at index totalItems - 1 gets the end
        // one; middle tabs keep the inflated background. With totalItems 1, only the start
        // background applies.
        if (getChildCount() == 0)
            entry.setBackgroundResource(BaseActivity.getAttributeId(R.attr.pagerTitleTabsBackgroundStart));
        else if(getChildCount() == (totalItems - 1))
            entry.setBackgroundResource(BaseActivity.getAttributeId(R.attr.pagerTitleTabsBackgroundEnd));
        addView(entry);
    }

    public void setCurrentSelection(int currentSelection) {
        mCurrentSelection = currentSelection;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(mCurrentSelection == i);
        }
    }

    public void setViewPager(CustomViewPager viewPager) {
        mViewPager = viewPager;
        // Registering here routes swipes in the pager to onPageSelected.
        mViewPager.addOnPageChangeListener(this);
    }

    /* **********************************************************************************
     * ************************************** PRIVATE ***********************************
       ********************************************************************************** */

    private void onTabPressed(View v) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == v) {
                // Tapping the selected tab does nothing; otherwise tabs update first, then the
                // pager, whose onPageSelected callback sets the same index again.
                if (mCurrentSelection != i) {
                    setCurrentSelection(i);
                    mViewPager.setCurrentItem(i);
                }
                break;
            }
        }
    }

    /* **********************************************************************************
     * ************************************** LISTENER **********************************
       ********************************************************************************** */

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // do nothing
    }

    @Override
    public void onPageSelected(int arg0) {
        // Keeps the tab highlight in step when the page changes by swipe or by setCurrentItem.
        setCurrentSelection(arg0);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        invalidate();

        super.onConfigurationChanged(newConfig);
    }
}
