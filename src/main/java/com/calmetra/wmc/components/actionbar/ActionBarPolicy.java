package com.calmetra.wmc.components.actionbar;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.BitFieldUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

public class ActionBarPolicy
{
    private ActionBar mActionBar;

    public ActionBarPolicy(ActionBar actionBar)
    {
        mActionBar = actionBar;
    }

    /**
     * Check if the current device is using the ActionsActionBar
     *
     * @return True if the current device is using the ActionsActionBar, false otherwise
     */
    private boolean isActionsActionBar()
    {
        int displayOptions = mActionBar.getDisplayOptions();
        int undesiredOptions = -57;
        return !BitFieldUtils.isEnabled(displayOptions, undesiredOptions);
    }

    /**
     * Get the maximum number of actions that can be displayed in the ActionBar
     *
     * @return The maximum number of actions that can be displayed in the ActionBar
     */
    public int getMaxActions()
    {
        int maxActions = 0;
        if (mActionBar == null)
        {
            ReportManagerAPI.error("ActionBarPolicy", "ActionBar is not initialized. Max actions = 0");
        }
        else
        {
            int actionWidth = mActionBar.getResources().getDimensionPixelSize(2131230737);
            int actionBarWidth = mActionBar.getWidth();

            // Slots are whole actions that fit, rounded down. A 1080 px bar with 144 px actions
            // gives 7 here, or 540 / 144 = 3 in the other branch. A zero bar width gives zero.
            if (isActionsActionBar())
            {
                maxActions = actionBarWidth / actionWidth;
            }
            else
            {
                // Only half the width is offered to actions and the result is capped at 5, so even
                // a wide bar shows at most 5.
                maxActions = (actionBarWidth / 2) / actionWidth;
                // Check maximum of 5 actions
                int maxAllowedActions = 5;
                maxActions = maxActions > maxAllowedActions ? maxAllowedActions : maxActions;
            }

        }
        return maxActions;
    }

    /**
     * Check if the overflow icon should be enabled
     *
     * @return True if the overflow icon should be enabled, false otherwise
     */
    public boolean isOverflowIconEnabled()
    {
        // The overflow icon is suppressed for the main bar on devices with a permanent menu key,
        // and always while paused in a view pager.
        return (!Utils.hasPermanentMenuKey() || !mActionBar.isMainActionBar()) && !mActionBar.isPausedInViewPager();
    }

    /**
     * Get the custom overflow menu container width
     *
     * @return The width that defines the custom overflow menu container
     */
    public float getOverflowDialogWidth()
    {
        return mActionBar.getResources().getDimension(2131230817);
    }
}
