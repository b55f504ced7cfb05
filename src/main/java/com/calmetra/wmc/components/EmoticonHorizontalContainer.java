/*
 * Builds, inside a horizontal scroll, a row of text tabs, one per page of the pager's adapter,
 * titled with the page title or else the page number. A tap on a tab moves the pager to that page.
 * The pager's page change listener then marks that tab selected and scrolls the strip to its left
 * edge. Tabs come from the adapter's count at the time setViewPager runs, so the pager needs its
 * adapter by then.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The strip of tabs over the emoticon pages: one tab per page of the pager, the current one
 * selected; a tap on a tab shows its page.
 */
public class EmoticonHorizontalContainer extends HorizontalScrollView {

    private final LinearLayout mTabs;
    private ViewPager mViewPager;

    public EmoticonHorizontalContainer(Context context) {
        this(context, null);
    }

    public EmoticonHorizontalContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        mTabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows one tab for each page of pager and follows its current page. */
    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        // Old tabs are dropped first, so a null pager or one without an adapter leaves the strip
        // empty.
        mTabs.removeAllViews();
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            CharSequence title = pager.getAdapter().getPageTitle(i);
            // Pages without a title show their number counted from 1, so the first page is
            // labelled 1.
            tab.setText(title != null ? title : String.valueOf(i + 1));
            tab.setGravity(Gravity.CENTER);
            // 8dp of side padding, turned into pixels with the screen density.
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at tap time, so the tap goes to whichever pager is set when
                    // it happens.
                    mViewPager.setCurrentItem(page);
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Selects the pager's current page now, since the listener reports only later changes.
        select(pager.getCurrentItem());
    }

    /**
     * Marks only the tab at position as selected. A position with no tab clears every selection
     * and does not scroll.
     */
    private void select(int position) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            mTabs.getChildAt(i).setSelected(i == position);
        }
        View current = mTabs.getChildAt(position);
        if (current != null) {
            smoothScrollTo(current.getLeft(), 0);
        }
    }
}
