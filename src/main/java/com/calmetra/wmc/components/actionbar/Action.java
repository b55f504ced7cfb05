/*
 * Describes one action bar item as a fluent builder: each setter stores a value and returns the
 * same Action so calls can be chained. Getters resolve display values lazily, preferring an
 * explicit string or drawable and falling back to a positive resource id through the application
 * context. Identity rests on the id alone, so equals and hashCode treat two actions with the same
 * id as the same item whatever their other settings.
 */
package com.calmetra.wmc.components.actionbar;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.CompatibilityUtils;

/**
 * Class that defines an action to be added to the ActionBar
 */
public class Action
{
    public enum ShowAsAction
    {
        ALWAYS, IF_ROOM, NEVER
    }

    private IAction mAction;

    /**
     * The only field that equals and hashCode read, so it decides whether two instances count as
     * duplicates in hashed collections or in a contains check.
     */
    private String mId = null;

    /**
     * The default of -1 marks no resource; the has and get methods treat only values above zero as
     * set, so zero also counts as absent.
     */
    private int mTitleRes = -1;

    private String mTitle = null;

    private int mSubtitleRes = -1;

    private String mSubtitle = null;

    private int mIconRes = -1;

    private Drawable mIcon = null;

    private ShowAsAction mShowAsAction = ShowAsAction.ALWAYS;

    private boolean mIsVisible = true;

    private boolean mIsEnabled = true;

    private boolean mIsSelected = false;

    private boolean mShowWithText = false;

    private boolean mIsLoading = false;

    public Action(String id)
    {
        mId = id;
    }

    public Action setTitle(int titleRes)
    {
        mTitleRes = titleRes;
        return this;
    }

    public Action setTitle(String title)
    {
        mTitle = title;
        return this;
    }

    public Action setSubtitle(String subtitle)
    {
        mSubtitle = subtitle;
        return this;
    }

    public Action setIcon(int iconRes)
    {
        mIconRes = iconRes;
        return this;
    }

    public Action setShowAsAction(ShowAsAction showAsAction)
    {
        mShowAsAction = showAsAction;
        return this;
    }

    public Action setVisible(boolean isVisible)
    {
        mIsVisible = isVisible;
        return this;
    }

    public Action setEnabled(boolean isEnabled)
    {
        mIsEnabled = isEnabled;
        return this;
    }

    public Action setShowWithText(boolean showWithText)
    {
        mShowWithText = showWithText;
        return this;
    }

    public Action setIsLoading(boolean isLoading)
    {
        mIsLoading = isLoading;
        return this;
    }

    public Action setAction(IAction action)
    {
        mAction = action;
        return this;
    }

    public String getId()
    {
        return mId;
    }

    public boolean hasTitle()
    {
        return !TextUtils.isEmpty(mTitle) || mTitleRes > 0;
    }

    public boolean hasSubtitle()
    {
        return !TextUtils.isEmpty(mSubtitle) || mSubtitleRes > 0;
    }

    public String getTitle()
    {
        // Example: an empty mTitle with a positive mTitleRes yields the resource string, and
        // neither set yields an empty string, so callers never get null; the result is trimmed in
        // every case.
        String value = !TextUtils.isEmpty(mTitle) ? mTitle : mTitleRes > 0 ? WmcApplication.getContext()
                .getString(mTitleRes) : "";
        return value.trim();
    }

    public String getSubtitle()
    {
        String value = !TextUtils.isEmpty(mSubtitle) ? mSubtitle : mSubtitleRes > 0 ? WmcApplication.getContext()
                .getString(mSubtitleRes) : "";

        return value.trim();
    }

    public boolean hasIcon()
    {
        return mIcon != null || mIconRes > 0;
    }

    public Drawable getIcon()
    {
        // An explicit drawable wins; otherwise a positive resource id is loaded again through
        // CompatibilityUtils on each call, and null means no icon.
        return mIcon != null ? mIcon : mIconRes > 0 ? CompatibilityUtils.getDrawable(mIconRes) : null;
    }

    public ShowAsAction getShowAsAction()
    {
        return mShowAsAction;
    }

    public boolean isVisible()
    {
        return mIsVisible;
    }

    public boolean isEnabled()
    {
        return mIsEnabled;
    }

    public boolean isSelected()
    {
        return mIsSelected;
    }

    public boolean showWithText()
    {
        return mShowWithText;
    }

    public IAction getAction()
    {
        return mAction;
    }

    public boolean isLoading()
    {
        return mIsLoading;
    }

    @Override
    public String toString()
    {
        return "id=" + getId();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Example: a null id gives 31 * 1 + 0 = 31, and any other id gives 31 + its string hash,
        // matching equals, which also compares only the id.
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Action other = (Action) obj;
        // Two actions that both have a null id compare equal.
        if (mId == null)
        {
            if (other.mId != null)
                return false;
        }
        else if (!mId.equals(other.mId))
            return false;

        return true;
    }

    /**
     * Interface that defines the onClick action for the ActionBar items
     */
    public interface IAction
    {
        /**
         * Runs with no arguments and returns nothing, so the handler must capture any state it
         * needs itself.
         */
        public void execute();
    }
}
