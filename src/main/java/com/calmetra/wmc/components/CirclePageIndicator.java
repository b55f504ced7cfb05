/*
 * Draws a row of outlined circles, one per page of the attached ViewPager's adapter, and a filled
 * circle over the current page, kept up to date by the page change listener that setViewPager
 * registers. Circles have a 4dp radius, are spaced four radii apart and are centred in the view. A
 * tap on the left half of the view goes to the previous page and one on the right half to the
 * next, with no wrap at either end. With swiping switched off, no pager or no pages, touches are
 * not consumed.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.calmetra.wmc.utils.CompatibilityUtils;

import it.fastweb.tryllo.R;

/**
 * One circle per page of a ViewPager, the current page's filled. A tap left or right of the
 * current circle moves one page, unless swiping is not allowed.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mRadius;
    private boolean mAllowSwipe = true;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mPaintPageFill.setStyle(Paint.Style.FILL);
        // The page fill has zero alpha, so pages that are not current show only their outline.
        mPaintPageFill.setColor(0x00000000);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        mPaintFill.setStyle(Paint.Style.FILL);
        // In the layout editor a fixed grey is used instead of the resource colour.
        if (isInEditMode()) {
            mPaintStroke.setColor(0xFF888888);
            mPaintFill.setColor(0xFF888888);
        } else {
            int color = CompatibilityUtils.getColor(R.color.page_indicator);
            mPaintStroke.setColor(color);
            mPaintFill.setColor(color);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Setting the same pager again does nothing. A new pager takes the old one's listener, so
        // only one pager drives the indicator. viewPager must not be null, because a listener is
        // added to it.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    /** Whether a tap on the indicator may change the page. */
    public void setAllowSwipe(boolean allowSwipe) {
        mAllowSwipe = allowSwipe;
    }

    /**
     * No pager or no adapter counts as zero pages.
     */
    private int getCount() {
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width of at least one circle is measured even when there are no pages. Width is
        // count circles of two radii plus count-1 gaps of two radii, plus padding and one pixel.
        // For example, 3 pages with a 4px radius give 24 + 16 + 1 = 41 plus padding.
        int count = Math.max(getCount(), 1);
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + (count - 1) * mRadius * 2 + 1);
        int height = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Centres are four radii apart and the row is centred on the view's middle. For example, 3
        // pages with radius 4 start at width/2 - 16.
        float spacing = mRadius * 4;
        float total = (count - 1) * spacing;
        float startX = getWidth() / 2f - total / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float cx = startX + i * spacing;
            canvas.drawCircle(cx, cy, mRadius, mPaintPageFill);
            canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
        }
        // The current page's circle is drawn last, over its outline.
        canvas.drawCircle(startX + mCurrentPage * spacing, cy, mRadius, mPaintFill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mAllowSwipe || mViewPager == null || getCount() == 0) {
            return false;
        }
        // Only the lift of the finger changes the page. The other actions are still consumed so
        // the rest of the gesture keeps arriving here.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            float half = getWidth() / 2f;
            if (ev.getX() < half && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (ev.getX() >= half && mCurrentPage < getCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The current page follows the pager, including changes made by a tap on this view.
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
