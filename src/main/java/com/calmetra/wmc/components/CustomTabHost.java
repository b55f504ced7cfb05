package com.calmetra.wmc.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.ITab;
import com.calmetra.wmc.utils.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implementation of a TabHost, where user can switch from one tab to another
 */
public class CustomTabHost extends LinearLayout implements View.OnClickListener
{
    /** Class TAG */
    private static String TAG = "CustomTabHost";

    /** List of tab events listeners to notify if any change is happen in tabs */
    private List<ITabEventsListener> mTabListeners = new CopyOnWriteArrayList<ITabEventsListener>();

    /** Tag of the current tab shown */
    private String mCurrentTabTag;

    /**
     * Simple constructor
     *
     * @param context The {@link Context}
     */
    public CustomTabHost(Context context)
    {
        super(context);
    }

    /**
     * Simple constructor
     *
     * @param context The {@link Context}
     * @param attrs Attributes of the xml view
     */
    public CustomTabHost(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Adds a new tab into the tab host
     *
     * @param layout Tab's layout
     * @param tag Tag of the new tab
     */
    public void addTab(final int layout, final String tag)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching so the root gets this host's layout params. The root view
        // must implement ITab or the cast below throws ClassCastException.
        View viewTab = inflater.inflate(layout, this, false);
        viewTab.setTag(tag);
        ((ITab)viewTab).initView();
        viewTab.setOnClickListener(this);
        addView(viewTab);
        // The strip stays hidden while it holds zero or one tab and appears from the second tab
        // on.
        setVisibility(getChildCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Gets the number of tabs in this tab host
     */
    public int getTabsCount()
    {
        return getChildCount();
    }

    /**
     * Sets the current tab showed, based on tab's tag
     *
     * @param tag The tab's tag to show
     */
    public void setCurrentTab(final String tag)
    {
        // A null or empty tag changes nothing.
        if (!TextUtils.isEmpty(tag))
        {
            int found = -1;
            for (int i = 0; i < getChildCount(); i ++)
            {
                View child = getChildAt(i);
                boolean foundTab = tag.equals(child.getTag());
                child.setSelected(foundTab);
                // The selected tab is disabled, so clicking it again does not reach onClick and
                // does not re-notify listeners.
                child.setEnabled(!foundTab);

                if (foundTab)
                {
                    // If several tabs share the tag, all are selected and shown, and only the last
                    // index is kept.
                    found = i;
                    ((ITab)child).show();
                }
            }

            // For an unknown tag every tab ends up deselected and enabled, while the current tag
            // and the listeners stay untouched.
            if (found != -1)
            {
                mCurrentTabTag = tag;
                // Copy-on-write iteration lets a listener subscribe or unsubscribe during this
                // loop without ConcurrentModificationException.
                for (ITabEventsListener listener: mTabListeners)
                {
                    listener.onTabChanged(tag);
                }
            }
        }
    }

    /**
     * Gets the current tab's tag
     *
     * @return the current tab's tag
     */
    public String getCurrentTabTag()
    {
        return mCurrentTabTag;
    }

    /**
     * Subscribe tab events. This means tabs should initialize or create all
     * necessary components
     */
    public void subscribe()
    {
        for (int i = 0; i < getChildCount(); i ++)
        {
            View child = getChildAt(i);
            ((ITab)child).subscribe();
        }
    }

    /**
     * Unsubscribe tab events. This means, tabs should dispose all events
     * necessary for its work
     */
    public void unsubscribe()
    {
        for (int i = 0; i < getChildCount(); i ++)
        {
            View child = getChildAt(i);
            ((ITab)child).unsubscribe();
        }
    }

    /**
     * Subscribes to the tabs events
     *
     * @param listener Class to be notify when events occurs
     */
    public void subscribeTabEvents(final ITabEventsListener listener)
    {
        // Duplicates are ignored, so each listener is notified once per change.
        if (!mTabListeners.contains(listener))
        {
            mTabListeners.add(listener);
        }
    }

    /**
     * Unsubscribes from the tabs events
     *
     * @param listener Class to be notify when events occurs
     */
    public void unsubscribeTabEvents(final ITabEventsListener listener)
    {
        if (mTabListeners.contains(listener))
        {
            mTabListeners.remove(listener);
        }
    }

    @Override
    public void onClick(View v)
    {
        Utils.hideKeyboard(BaseActivity.getCurrentActivity());
        // Relies on the tag set in addTab.
        setCurrentTab(v.getTag().toString());
    }

    //
    // Callbacks
    //

    /**
     * Contains all events that happen in the tabs
     */
    public static interface ITabEventsListener
    {
        /**
         * Event called when user changes the tab and the view is shown
         *
         * @param newTabTag The tag of the new tab
         */
        public void onTabChanged(final String newTabTag);
    }
}
