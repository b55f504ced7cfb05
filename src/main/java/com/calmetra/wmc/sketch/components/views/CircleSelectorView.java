/*
 * Draws a round colour swatch: a filled circle with a stroked border, plus a stroked outer ring
 * while the view is selected or being pressed. Every constructor goes through init, which reads
 * the radii and stroke widths from dimension resources and builds the three paints;
 * setSelectedColor reruns init to recolour the swatch. The view is its own touch listener, and
 * that listener only switches the pressed flag that decides whether an unselected swatch shows its
 * ring.
 */
package com.calmetra.wmc.sketch.components.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.CompatibilityUtils;

/**
 * This class represents a custom pen draw tool available to select a draw attribute
 *
 */
public class CircleSelectorView extends View implements View.OnTouchListener {

    private Paint mCirclePaint;
    private int mCircleRadius;
    private Paint mSelectionCirclePaint;
    private Paint mBoarderPaint;
    private int mSelectionCircleRadius;
    private boolean mPressedEnabled;
    private int mViewColor;

    public CircleSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default colour comes with alpha 255, so init keeps the colour's own alpha.
        init(CompatibilityUtils.getColor(R.color.av_button_sketch_selector_default_color), 255);
    }

    public CircleSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(CompatibilityUtils.getColor(R.color.av_button_sketch_selector_default_color), 255);
    }

    public CircleSelectorView(Context context, int color, int alpha) {
        super(context);
        init(color, alpha);
    }

    private void init(int color, int alpha) {
        // onDraw halves both sizes, so a dimension of 40px gives a circle of 20px radius.
        mCircleRadius = getContext().getResources().getDimensionPixelSize(R.dimen.sketch_selector_button_circle_radius);
        mSelectionCircleRadius = getContext().getResources().getDimensionPixelSize(R.dimen.sketch_selector_button_selection_circle_radius);

        int borderWidth = getContext().getResources().getDimensionPixelSize(R.dimen.sketch_selector_button_boarder_circle_width);
        int borderWidthSelection = getContext().getResources().getDimensionPixelSize(R.dimen.sketch_selector_button_selection_circle_width);

        mViewColor = color;

        mBoarderPaint = new Paint();
        mBoarderPaint.setColor(CompatibilityUtils.getColor(R.color.av_button_sketch_selector_boarder_color));
        mBoarderPaint.setStyle(Paint.Style.STROKE);
        mBoarderPaint.setStrokeWidth(borderWidth);
        mBoarderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mSelectionCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // When the fill equals the ring colour, the ring is darkened by scaling its HSV value to
        // 80% (1.0 becomes 0.8), so it still differs from the fill.
        if (CompatibilityUtils.getColor(R.color.av_button_sketch_selector_selection_circle_color) == color) {
            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.8f; // value component
            int newColorCircle = Color.HSVToColor(hsv);
            mSelectionCirclePaint.setColor(newColorCircle);
        } else {
            mSelectionCirclePaint.setColor(CompatibilityUtils.getColor(R.color.av_button_sketch_selector_selection_circle_color));
        }
        mSelectionCirclePaint.setStyle(Paint.Style.STROKE);
        mSelectionCirclePaint.setStrokeWidth(borderWidthSelection);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(color);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setStrokeWidth(borderWidth);
        // setColor already applied the colour's own alpha, so only a value below 255 overrides it.
        if (alpha < 255) {
            mCirclePaint.setAlpha(alpha);
        }

        // The background, focus flags and listener are set again on each init, including recolours
        // through setSelectedColor.
        setBackgroundColor(CompatibilityUtils.getColor(R.color.av_button_sketch_selector_default_color));
        setFocusable(false);
        setFocusableInTouchMode(false);
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The border and the fill share one radius, so the fill covers the inner half of the
        // border stroke; the ring is drawn last so it sits on top.
        if (isSelected()) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mCircleRadius / 2, mBoarderPaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mCircleRadius / 2, mCirclePaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mSelectionCircleRadius / 2, mSelectionCirclePaint);
        } else {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mCircleRadius / 2, mBoarderPaint);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, mCircleRadius / 2, mCirclePaint);
            if (mPressedEnabled) {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, mSelectionCircleRadius / 2, mSelectionCirclePaint);
            }
        }
    }

    public void setSelection(boolean selection) {
        // Clears the pressed flag, because onTouch never resets it on ACTION_UP, and an unselected
        // swatch would otherwise keep its ring after a tap.
        mPressedEnabled = false;
        setSelected(selection);
        invalidate();
    }

    public int getSelectedColor() {
        return mViewColor;
    }

    /**
     * Rebuilds every paint and rereads the resources, so the new alpha applies only to the fill.
     */
    public void setSelectedColor(int selectedColor, int alpha) {
        init(selectedColor, alpha);
        invalidate();
    }

    public void setPressedEnabled(boolean pressedEnabled) {
        mPressedEnabled = pressedEnabled;
        invalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only press and cancel are handled: after ACTION_UP the ring stays until setSelection or
        // setPressedEnabled(false) is called.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                setPressedEnabled(true);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                setPressedEnabled(false);
                break;
            }
        }
        // Returning false lets the view's own touch and click handling still receive the event.
        return false;
    }
}
