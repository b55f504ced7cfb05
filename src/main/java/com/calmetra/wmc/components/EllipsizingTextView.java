package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * TextView that truncates its text to fit the available width, appending "..." at the end.
 * Extends from FontTextView and takes paddings and compound drawables into account.
 */
public class EllipsizingTextView extends FontTextView
{
    /**
     * Set while resetText writes the truncated text, so onTextChanged does not copy the truncated
     * text into mFullText or mark the view stale again.
     */
    private boolean mProgrammaticChange;
    /** Indicates that text must be changed, because view size is out of bounds */
    private boolean mIsStale;
    /** Stores current orientation */
    private int mOrientation;
    /** Displayed text */
    private SpannableStringBuilder mWorkingText;
    /** Original full text */
    private SpannableStringBuilder mFullText;
    /** Indicates the text required lines */
    private int mMaxLines;
    /** Indicates whether text is ellipsized */
    private boolean mIsEllipsized;

    /**
     * Kept so the StaticLayout built in createWorkingLayout wraps with the same spacing as the
     * view.
     */
    private float mLineAdditionalVerticalPadding;

    private float mLineSpacingMultiplier;

    public EllipsizingTextView(Context context)
    {
        super(context);
        initView(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context)
    {
        mOrientation = context.getResources().getConfiguration().orientation;
        mFullText = new SpannableStringBuilder(getText());
        mWorkingText = new SpannableStringBuilder();
        mMaxLines = 1;
        mLineSpacingMultiplier = 1.0f;
        mLineAdditionalVerticalPadding = 0;
    }

    /**
     * mMaxLines - 1 is the line index used to place the ellipsis; -1 makes setWorkingText leave
     * mWorkingText unchanged.
     */
    @Override
    public void setMaxLines(int maxlines)
    {
        mMaxLines = maxlines;
        mIsStale = true;
        super.setMaxLines(maxlines);
    }

    @Override
    public void setLineSpacing(float add, float mult)
    {
        mLineAdditionalVerticalPadding = add;
        mLineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
        super.onTextChanged(text, start, before, after);
        // Only text set from outside replaces the full text; the truncated copy written by
        // resetText never does.
        if (!mProgrammaticChange)
        {
            mIsStale = true;
            mFullText = new SpannableStringBuilder(text);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "EllipsizingTextView", "onSizeChanged. Width=" + w
            + " | oldWidth=" + oldw);
        // Any width change forces recomputation here.
        if (w != oldw)
        {
            mIsStale = true;
            invalidate();
        }
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where)
    {
        // Ellipsize is not supported.
    }

    /**
     * Setting the full text again goes through onTextChanged and marks the view stale, since
     * drawables change the width left for text.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
    {
        super.setCompoundDrawables(left, top, right, bottom);
        setText(mFullText);
    }

    @Override
    public void setCompoundDrawablePadding(int pad)
    {
        super.setCompoundDrawablePadding(pad);
        setText(mFullText);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int currentOrientation = getContext().getResources().getConfiguration().orientation;
        // Recomputation is done lazily at draw time, after a text, size or max-lines change, or
        // when the orientation differs from the one last seen.
        if (mIsStale || mOrientation != currentOrientation)
        {
            mIsStale = false;
            mOrientation = currentOrientation;
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText()
    {
        // Set text to working text, if exists or to text fetched from layout
        setWorkingText();
        // The finally block clears the flag even if setText throws, otherwise later external text
        // changes would be ignored.
        try
        {
            mProgrammaticChange = true;

            // If text is ellipsized, adds ellipsis to end of the text
            if (mIsEllipsized && mWorkingText.length() > 0)
            {
                // An image span cut by the truncation ends past the text end,
                // so the characters it covers have to be removed.
                ImageSpan[] imgSpans =
                    mWorkingText.getSpans(0, mWorkingText.length(), ImageSpan.class);
                if (imgSpans.length > 0)
                {
                    ImageSpan lastSpan = imgSpans[imgSpans.length - 1];
                    if (mWorkingText.getSpanEnd(lastSpan) > mWorkingText.length())
                    {
                        // Cutting at the span start drops the whole image rather than leaving a
                        // span that reaches past the text.
                        mWorkingText = new SpannableStringBuilder(mWorkingText.subSequence(0,
                            mWorkingText.getSpanStart(lastSpan)));
                    }
                }

                // Must be the same string measured in getElipsisStart, or the reserved width will
                // not match what is drawn.
                mWorkingText.append("... ");
            }
            // Set text
            if (!TextUtils.equals(mWorkingText, getText()))
            {
                setText(mWorkingText);
            }
        }
        finally
        {
            mProgrammaticChange = false;
        }
    }

    private void setWorkingText()
    {
        if (mMaxLines != -1)
        {
            // Get text ellipsis position
            int ellipsisStart = getElipsisStart();
            // If text must be ellipsized
            if (ellipsisStart > 0 && ellipsisStart < mFullText.length())
            {
                mWorkingText = new SpannableStringBuilder(mFullText.subSequence(0, ellipsisStart));
                mIsEllipsized = true;
            }
            else
            {
                // Restores the full text.
                mWorkingText = new SpannableStringBuilder(mFullText);
                mIsEllipsized = false;
            }
        }
    }

    /**
     * Get position of the text end which allows to put ellipsis without text overlap. If
     * text is smaller than view, value -1 is returned.
     * 
     * @return position for ellipsis, or -1 if there is no need for ellipsizing
     */
    private int getElipsisStart()
    {
        int viewWidth = getViewWidth();

        // Horizontal position where the ellipsis starts
        float ellipsisStartXPos;
        int ellipsisStart;

        // Uses the view's own layout once laid out; before that, a temporary one is built from the
        // full text.
        Layout tempLayout =
            (getLayout() != null) ? getLayout() : createWorkingLayout(mFullText);

        // Since the text in the label is wrapped we must calculate the area
        // available to us as the area which is in total the width of the
        // textview times the total number of lines.
        final boolean fitsInOneLine =
            tempLayout.getLineCount() * tempLayout.getLineWidth(0) <= viewWidth;

        // Compares line count times the first line's width with the view width; e.g. 2 lines,
        // 150px first line, 200px view gives 300 > 200, so truncation is computed.
        if (fitsInOneLine)
        {
            ellipsisStart = -1;
        }
        else
        {
            // Calculate start x position
            ellipsisStartXPos = viewWidth - getPaint().measureText("... ");

            if (getLayout() == null)
            {
                final Layout layout = createWorkingLayout(mWorkingText);

                // Find the first character that reaches the ellipsis position
                ellipsisStart = mWorkingText.length();
                float curPos = 0;
                for (int i = 0; i < mWorkingText.length(); i++)
                {
                    curPos = layout.getPrimaryHorizontal(i);
                    if (ellipsisStartXPos - curPos <= 0.0F)
                    {
                        // Steps back one character so the ellipsis does not overlap the one that
                        // crossed the limit; at i = 0 this gives -1, which means no truncation.
                        ellipsisStart = i - 1;
                        break;
                    }
                    // A position of 0 after the first character means the text wrapped; the width
                    // used on the previous line is taken off the limit.
                    if (curPos == 0.0F && i > 0)
                    {
                        ellipsisStartXPos -= layout.getPrimaryHorizontal(i - 1);
                    }
                }
            }
            else
            {
                // Use layout to determine offset for horizontal position in the last visible line
                ellipsisStart = getLayout().getOffsetForHorizontal(
                    Math.min(mMaxLines, getLayout().getLineCount()) - 1, ellipsisStartXPos);
            }
        }

        return ellipsisStart;
    }

    private int getViewWidth()
    {
        // E.g. width 300, paddings 10 + 10, left drawable 24 wide with padding 8: 300 - 20 - 32 =
        // 248.
        final int widthConstraints =
            getWidth() - getPaddingLeft() - getPaddingRight() - getDrawableSize();
        return widthConstraints;
    }

    /**
     * Get Drawable size indicated by position. If 0, left drawable width is used. If 2, right
     * drawable width is used. The compound drawable padding is included.
     * 
     * @param position index of the compound drawable
     * @return drawable width plus padding, or 0 if there is no drawable
     */
    private int getDrawableSize(int position)
    {
        final int drawableSize;
        // Index 0 is the left drawable and 2 the right one, in the order left, top, right, bottom.
        if (getCompoundDrawables().length <= 0
            || getCompoundDrawables()[position] == null)
        {
            drawableSize = 0;
        }
        else
        {
            final Rect bounds = getCompoundDrawables()[position].getBounds();
            // Width comes from the drawable's bounds, so a drawable with empty bounds adds only
            // the padding.
            drawableSize = bounds.right - bounds.left + getCompoundDrawablePadding();
        }
        return drawableSize;
    }

    /**
     * Get the combined size of the left and right Drawables
     * 
     * @return left and right drawable sizes summed
     */
    private int getDrawableSize()
    {
        int drawableSize = 0;
        drawableSize += getDrawableSize(0);
        drawableSize += getDrawableSize(2);
        return drawableSize;
    }

    /**
     * Creates a working layout with the given text
     * 
     * @param workingText
     *            The text to measure
     * @return layout StaticLayout object
     */
    @SuppressWarnings("deprecation")
    private Layout createWorkingLayout(CharSequence workingText)
    {
        // The width excludes paddings and side drawables, and the spacing mirrors setLineSpacing,
        // so wrapping matches the view.
        return new StaticLayout(workingText, getPaint(), getViewWidth(),
            Layout.Alignment.ALIGN_NORMAL, mLineSpacingMultiplier,
            mLineAdditionalVerticalPadding, false);
    }
}
