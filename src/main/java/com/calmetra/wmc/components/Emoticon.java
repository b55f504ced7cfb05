package com.calmetra.wmc.components;

import java.util.Arrays;

/**
 * Class to hold information about an emoticon.
 * 
 */
public class Emoticon
{
    /**
     * Array of Strings that represent character sequences that are representative of the same
     * emoticon
     */
    private String[] mExpressions;

    /* Representative emoticon resource ID */
    private int mResourceId;

    /* Indicates if this emoticon can be displayed or not */
    private boolean mIsDisplayable;

    /* Indicates if this emoticon belongs to the emojis table */
    private boolean mIsEmoji;

    /* Each emoticon can have its own path, optionally */
    protected String mPath;

    /**
     * Defaults to displayable and not an emoji.
     */
    public Emoticon(String[] expressions, int resourceId)
    {
        mExpressions = expressions;
        mResourceId = resourceId;
        mIsDisplayable = true;
        mIsEmoji = false;
    }

    public Emoticon(String[] expressions, int resourceId, boolean isDisplayable, boolean isEmoji)
    {
        mExpressions = expressions;
        mResourceId = resourceId;
        mIsDisplayable = isDisplayable;
        mIsEmoji = isEmoji;
    }

    /**
     * Empty constructor.
     */
    public Emoticon()
    {
        // mExpressions stays null until setExtension is called.
        mResourceId = 0;
        mIsDisplayable = true;
        mIsEmoji = false;
    }

    public String[] getExpressions()
    {
        return mExpressions;
    }

    public int getResourceId()
    {
        return mResourceId;
    }

    public boolean isDisplayable()
    {
        return mIsDisplayable;
    }

    public String getPath()
    {
        return mPath;
    }

    public void setPath(String path)
    {
        mPath = path;
    }

    public boolean isEmoji()
    {
        return mIsEmoji;
    }

    /*
     * Replaces the expressions with the given one
     * @param extension - new extension to be added
     */
    public void setExtension(String extension)
    {
        mExpressions = new String[1];
        mExpressions[0] = extension;
    }

    /**
     * Equality uses only the resource id; expressions and path are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Emoticon emoticon = (Emoticon) o;
        return mResourceId == emoticon.mResourceId;
    }

    @Override
    public int hashCode()
    {
        // Matches equals, so emoticons sharing a resource id hash alike.
        return mResourceId;
    }

    /**
     * Returns the longest expression, keeping the first on ties; e.g. {":)", ":-)"} gives ":-)".
     * Needs at least one expression.
     */
    public String getGreaterExpression()
    {
        String expr = mExpressions[0];
        for (String expression : mExpressions)
        {
            if (expr.length() < expression.length())
            {
                expr = expression;
            }
        }
        return expr;
    }

    @Override
    public String toString()
    {
        return "Emoticon [expressions=" + Arrays.toString(mExpressions) + ", path=" + mPath + "]";
    }
}
