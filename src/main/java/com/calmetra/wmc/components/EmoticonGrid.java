/*
 * Emoticon picker panel: a ViewPager of emoticon pages, an icon strip bound to the pager, and a
 * delete button. The data (emoticon matrix, recent cache, tab icons) comes from the
 * EmoticonManager singleton, on the first attach and again in onEmoticonsChanged. Page 0 lists
 * recent emoticons, newest first; page n lists matrix column n-1. Each page fragment gets its
 * list, the pager adapter and the current selection listener when it is created. Replacing the
 * listener therefore rebuilds the adapter. After data changes, getItemPosition forces the recent
 * page and any page past the new count to be recreated.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.EmoticonManager;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmoticonGrid extends LinearLayout implements ViewPager.OnPageChangeListener,
    EmoticonManager.IEmoticonsChangeListener
{
    /* ================== UI Elements ================== */
    /* ViewPager containing the emoticons */
    private ViewPager mEmoticonsViewPager;
    /* Class to handle emoticons clicks */
    private IEmoticonSelectedListener emoticonSelectedListener;

    /* ================== Emoticon Elements ================== */
    /* Emoticons Recent Table */
    private LruCache<String, Emoticon> mRecentEmoticons;
    /* Emoticons Matrix */
    private List<List<Emoticon>> mEmoticonsMatrix;
    /* Emoticon icon */
    private List<Integer> mEmoticonsTabIcon;

    /** Callback to process delete actions. */
    private IInputMessageDeleteListener mInputMessageDeleteListener;

    /**
     * When false, dispatchTouchEvent swallows every touch before it reaches any child.
     */
    private boolean mTouchEnable = true;

    public EmoticonGrid(Context context)
    {
        super(context);
    }

    public EmoticonGrid(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Built on the first attach, reading the EmoticonManager data at that moment.
        if (mEmoticonsViewPager == null)
            setUIComponents();
    }

    /**
     * Initialize the emoticons grid
     */
    private void setUIComponents()
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "EmoticonGrid", "Creating emoticons grid");

        // These three must be loaded before the adapter is built, because the adapter's count is
        // read from the tab icon list when it is constructed.
        mEmoticonsMatrix = EmoticonManager.getInstance().getEmoticonMatrix();
        mRecentEmoticons = EmoticonManager.getInstance().getRecentEmoticons();
        mEmoticonsTabIcon = EmoticonManager.getInstance().getEmoticonsTab();

        // Inflate emoticons page
        LayoutInflater.from(getContext()).inflate(R.layout.emoticons_grid, this, true);

        // Initialize emoticons page
        final EmoticonsGridAdapter emoticonsAdapter =
            new EmoticonsGridAdapter(
                ((FragmentActivity) getContext()).getSupportFragmentManager());
        // The pager is looked up inside the layout that was just inflated into this view.
        mEmoticonsViewPager = (ViewPager) findViewById(R.id.emoticonsGridPager);
        mEmoticonsViewPager.setAdapter(emoticonsAdapter);

        // Tablets don't save the pager state
        if (DeviceUtils.isTablet())
            mEmoticonsViewPager.setSaveEnabled(false);
        // Initialize indicator
        EmoticonHorizontalContainer mEmoticonsHorizontalStrip =
            (EmoticonHorizontalContainer) findViewById(R.id.emoticonsHorizontalStrip);
        // The strip is bound after the adapter is set, so it sees the current pages.
        mEmoticonsHorizontalStrip.setViewPager(mEmoticonsViewPager);

        LinearLayout deleteButton = (LinearLayout) findViewById(R.id.emoticons_delete);
        // Tap removes via onDelete; long press calls onDeleteAll. Both do nothing until a delete
        // listener is set.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if ( mInputMessageDeleteListener != null )
                    mInputMessageDeleteListener.onDelete();
            }
        });

        // Returning true consumes the long press, so no plain click follows it.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                if ( mInputMessageDeleteListener != null )
                    mInputMessageDeleteListener.onDeleteAll();
                return true;
            }
        });
    }

    /**
     * Fragments capture the listener at creation, so existing pages would keep the old one. A new
     * adapter is installed and the current page restored. If the pager does not exist yet, the
     * adapter built on attach reads the field when it creates pages.
     */
    public void setOnEmoticonSelectedListener(IEmoticonSelectedListener listener)
    {
        emoticonSelectedListener = listener;
        if (listener != null && mEmoticonsViewPager != null)
        {
            // get current page
            int lastPage = mEmoticonsViewPager.getCurrentItem();
            // refresh adapter
            final EmoticonsGridAdapter emoticonsAdapter =
                new EmoticonsGridAdapter(
                    ((FragmentActivity) getContext()).getSupportFragmentManager());
            mEmoticonsViewPager = (ViewPager) findViewById(R.id.emoticonsGridPager);
            mEmoticonsViewPager.setAdapter(emoticonsAdapter);

            // Tablets don't save the pager state
            if (DeviceUtils.isTablet())
                mEmoticonsViewPager.setSaveEnabled(false);
            // Set the page selected
            mEmoticonsViewPager.setCurrentItem(lastPage);
        }
    }

    /**
     * Set the listener that will be notified when a delete emoticon action is triggered.
     * @param listener Object to notify about the delete action.
     */
    public void setOnEmoticonGridDeleteListener(IInputMessageDeleteListener listener)
    {
        mInputMessageDeleteListener = listener;
    }

    @Override
    public void onPageSelected(int position)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Pager adapter whose pages are EmoticonGridPageFragment instances. The count is kept
     * separately and is updated by onEmoticonsChanged.
     */
    public class EmoticonsGridAdapter extends FragmentStatePagerAdapter implements
        ICategoryIconPagerAdapter
    {
        /**
         * Initialised from the outer tab list when the adapter is constructed, so that list must
         * already be loaded.
         */
        private int mCount = mEmoticonsTabIcon.size();

        public EmoticonsGridAdapter(FragmentManager fm)
        {
            super(fm);
        }

        public void setCount(int count)
        {
            mCount = count;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Passes this adapter to the page so that a click can call notifyDataSetChanged on it.
            return EmoticonGridPageFragment.newInstance(position, getEmoticons(position),
                EmoticonsGridAdapter.this, emoticonSelectedListener);
        }

        @Override
        public int getCount()
        {
            return mCount;
        }

        /**
         * With mCount 5: page 0 gives POSITION_NONE, page 3 keeps position 3, and page 6 gives
         * POSITION_NONE. The recent page is therefore always rebuilt with a fresh snapshot on each
         * data-set change.
         */
        @Override
        public int getItemPosition(Object object)
        {
            EmoticonGridPageFragment kDItem = (EmoticonGridPageFragment) object;
            int position = kDItem.getPosition();
            position = position == 0 ? POSITION_NONE : position >= mCount ? POSITION_NONE : position;
            return position;
        }

        /**
         * Icon for tab i, taken from the same list that sets the page count.
         */
        @Override
        public int getIconResId(int i)
        {
            return mEmoticonsTabIcon.get(i);
        }
    }

    /**
     * Return the emoticons list for the provided view pager position. The first tab
     * represents the most recent emoticons, all the others represents the emoticon matrix columns.
     * 
     * @param position the view pager position
     * @return list of emoticons
     */
    private List<Emoticon> getEmoticons(int position)
    {
        List<Emoticon> emoticons = new ArrayList<>();
        // Positions past the matrix size fall back to the first column. With 4 columns, position 4
        // still maps to column 3, and position 5 returns column 0.
        if (position > mEmoticonsMatrix.size())
            return mEmoticonsMatrix.get(0);

        if (position == 0)
        {
            // LruCache.snapshot orders entries from least to most recently accessed; reversing the
            // copy puts the newest first. This list is a fresh copy, while the other tabs return
            // the manager's column list itself.
            emoticons.addAll(mRecentEmoticons.snapshot().values());
            Collections.reverse(emoticons);
        }
        else
        {
            emoticons = mEmoticonsMatrix
                .get(position - 1);
        }
        return emoticons;
    }

    public void setTouchEnable(boolean touchEnable)
    {
        mTouchEnable = touchEnable;
    }

    /**
     * When touch is disabled, every event is reported as handled without reaching the pager or the
     * buttons.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        return mTouchEnable ? super.dispatchTouchEvent(ev) : true;
    }

    /**
     * Must run only after the first attach has built the pager, since it reads the pager's
     * adapter.
     */
    @Override
    public void onEmoticonsChanged()
    {
        // Reloads data, updates the page count and gives the pager a data-set refresh.
        mEmoticonsMatrix = EmoticonManager.getInstance().getEmoticonMatrix();
        mRecentEmoticons = EmoticonManager.getInstance().getRecentEmoticons();
        mEmoticonsTabIcon = EmoticonManager.getInstance().getEmoticonsTab();
        // Adapter
        EmoticonsGridAdapter adapter =
            (EmoticonsGridAdapter) mEmoticonsViewPager.getAdapter();
        // The count must be updated before notifyDataSetChanged, because getItemPosition compares
        // page positions against it.
        adapter.setCount(mEmoticonsTabIcon.size());
        adapter.notifyDataSetChanged();
        // Refresh indicator
        postInvalidate();
    }
}
