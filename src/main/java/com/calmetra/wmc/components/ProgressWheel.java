/*
 * Draws a circular progress arc over a centered TextView, either as a fixed sweep set through
 * setProgress or as an indeterminate spinner. The styled attributes read in init set the bar
 * width, colors, cap, mode and text rules. onAttachedToWindow and onSizeChanged build the paints
 * and circle bounds that onDraw needs before it first runs. In indeterminate mode each onDraw
 * advances a shared clock, lets updateBarLength stretch or shrink the arc, and calls invalidate to
 * request the next frame. Only the progress angle survives instance state saving.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import it.fastweb.tryllo.R;

/**
 * An indeterminate progress wheel class that rotates a partial arc around a circle. Can also be
 * used as a determinate progress wheel.
 */
public class ProgressWheel extends TextView {
    // CirlceBounds is the circle that surrounds the wheel
    private RectF mCircleBounds;

    // Sizes (with defaults)
    private int mBarWidth = 20;

    // Colors (with defaults)
    private int mBarColor = 0xAA000000;
    /**
     * Default alpha is zero, so onDraw skips the rim unless a style supplies a visible rim color.
     */
    private int mRimColor = 0x00000000;

    // Paints
    private Paint mBarPaint;
    private Paint mRimPaint;

    // Animation
    private boolean mIndeterminate = false;
    /**
     * Uptime of the previous frame; each frame's step is measured from here, so every path that
     * resumes animation resets it to avoid one huge jump.
     */
    private long mAnimationLastTime = 0;
    /**
     * Milliseconds into the current grow or shrink phase, kept as a double for the cosine easing
     * in updateBarLength.
     */
    private double mTimeStartGrowing = 0;
    /**
     * Chooses whether the arc's head stretches forward or its tail catches up; it flips at the end
     * of each 460 ms phase.
     */
    private boolean mBarGrowingFromFront = true;
    /**
     * Milliseconds spent holding the arc length still; easing resumes once this reaches 200.
     */
    private long mPausedTimeWithoutGrowing = 0;

    // Other
    private boolean mRoundCap = false;
    private boolean mShowText = true;
    /**
     * String resource id used as a format for the label in setProgress; zero means the plain
     * number is shown.
     */
    private int mTextMask = 0;

    /**
     * Angle in degrees: the sweep of the arc when determinate, the rotating start offset when
     * indeterminate. Because it is an int, fractional frame increments are truncated when added.
     */
    private int mProgress = 0;

    public ProgressWheel(Context context) {
        super(context);
        init(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads the styled attributes and starts the animation when indeterminate
     */
    private void init(Context context, AttributeSet attrs) {
        // Centers the label inside the wheel.
        setGravity(Gravity.CENTER);
        // Load the styled attributes and set their properties
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);

        // Indices into the ProgressWheel styleable: 0 bar width, 1 bar color, 2 rim color, 3
        // indeterminate, 4 round cap, 5 text mask resource, 6 show text; each falls back to the
        // field's current default.
        mBarWidth = (int) attributes.getDimension(0, mBarWidth);

        mRimColor = attributes.getColor(2, mRimColor);
        mBarColor = attributes.getColor(1, mBarColor);

        mIndeterminate = attributes.getBoolean(3, mIndeterminate);

        mRoundCap = attributes.getBoolean(4, mRoundCap);

        mShowText = attributes.getBoolean(6, mShowText);

        mTextMask = attributes.getResourceId(5, mTextMask);

        // Recycling hands the TypedArray back to the framework, so no attribute may be read after
        // this.
        attributes.recycle();

        if (mIndeterminate) {
            // Records the start time so the first frame's delta is small rather than the whole
            // uptime.
            startAnimation();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // When text is disabled, every caller, setProgress included, ends up with an empty label.
        super.setText(mShowText ? text : "", type);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rim is a full circle behind the determinate bar, drawn only when its color is not
        // fully transparent.
        if (!mIndeterminate && (Color.alpha(mRimColor) > 0)) {
            canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
        }

        if (mIndeterminate) {
            final long now = SystemClock.uptimeMillis();
            final long deltaTime = now - mAnimationLastTime;
            final float degreesPerSecond = 260.0f;
            // At 260 degrees per second, a 16 ms frame gives 16 * 260 / 1000 = 4.16 degrees, which
            // is added to the int mProgress as 4.
            final float progressIncrement = (deltaTime * degreesPerSecond) / 1000;

            // Runs before the rotation step so that the shrinking phase can also push mProgress
            // forward.
            updateBarLength(deltaTime);

            mProgress += progressIncrement;

            // Keeps the rotation within one turn; for example, 362 becomes 2.
            if (mProgress > 360) {
                mProgress -= 360f;
            }

            // Taken after the work, so the next delta covers the time since this frame.
            mAnimationLastTime = SystemClock.uptimeMillis();
            // Subtracting 90 moves angle zero from three o'clock, the canvas default, to the top
            // of the circle.
            float from = mProgress - 90;
            // The arc is never shorter than 16 degrees; with the extra length it spans 16 to 270.
            float barLength = 16.0f + mBarExtraLength;

            // Draw the broken circle
            if (isInEditMode()) {
                // The layout preview has no running animation, so it shows a fixed 135-degree arc.
                from = 0;
                barLength = 135;
            }

            canvas.drawArc(mCircleBounds, from, barLength, false, mBarPaint);
            // Requesting another draw on every frame is what keeps the spinner moving.
            invalidate();
        } else {
            // Determinate mode sweeps clockwise from the top by mProgress degrees, for example 180
            // for half.
            final float degreesPerSecond = mProgress;
            canvas.drawArc(mCircleBounds, -90, degreesPerSecond, false, mBarPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the indeterminate wheel overrides measurement; otherwise the size TextView measured
        // stands.
        if (mIndeterminate) {
            // Uses the size from the last layout, not this pass's specs, so on the first pass this
            // is zero and the desired size reduces to the padding.
            int minValue = Math.min(getHeight(), getWidth());

            int desiredWidth = minValue + getPaddingLeft() + getPaddingRight();
            int desiredHeight = minValue + getPaddingTop() + getPaddingBottom();

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int widthSize;
            int heightSize;

            // Measure Width
            if (widthMode == MeasureSpec.EXACTLY) {
                // Must be this size
                widthSize = MeasureSpec.getSize(widthMeasureSpec);
            } else if (widthMode == MeasureSpec.AT_MOST) {
                // can't be bigger than...
                widthSize = Math.min(desiredWidth, MeasureSpec.getSize(widthMeasureSpec));
            } else {
                // Be whatever you want
                widthSize = desiredWidth;
            }

            // Measure Height
            if (heightMode == MeasureSpec.EXACTLY) {
                // Must be this size
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
            } else if (heightMode == MeasureSpec.AT_MOST) {
                // can't be bigger than...
                heightSize = Math.min(desiredHeight, MeasureSpec.getSize(heightMeasureSpec));
            } else {
                // Be whatever you want
                heightSize = desiredHeight;
            }

            // If the height is exact, it takes the full measured size.
            if (heightMode == MeasureSpec.EXACTLY) {
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
            }

            setMeasuredDimension(widthSize, heightSize);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mIndeterminate && visibility == View.VISIBLE) {
            // Restarting the clock when the view becomes visible keeps the hidden interval out of
            // the next frame's delta.
            mAnimationLastTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the progress angle is saved; mode, colors and animation phase come back from the
        // attributes.
        ss.mProgress = this.mProgress;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            mProgress = ss.mProgress;
            // The clock is reset so that a restored indeterminate wheel does not jump by the time
            // spent away.
            mAnimationLastTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mIndeterminate) {
            // Indeterminate wheels fit a centered square; determinate ones fill the padded area
            // inset by the bar width.
            setupBounds(w, h);
            setupPaints();
            invalidate();
        } else {
            setupBounds();
            invalidate();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // onDraw depends on the bounds and paints created here; this no-argument version sizes
        // from the view's current width and height.
        setupBounds();
        setupPaints();
    }

    /**
     * Set the properties of the paints we're using to draw the progress wheel
     */
    private void setupPaints() {
        // Paints are rebuilt from the current fields, so color or width changes take effect on the
        // next call.
        mRimPaint = new Paint();
        mRimPaint.setColor(mRimColor);
        mRimPaint.setAntiAlias(true);
        mRimPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centered on the arc path, so insetting the bounds by a full bar width
        // leaves half a bar of margin outside the stroke.
        mRimPaint.setStrokeWidth(mBarWidth);

        mBarPaint = new Paint();
        mBarPaint.setColor(mBarColor);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);

        // Round caps apply only to the moving bar, not to the rim.
        if (mRoundCap) {
            mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * Set the bounds of the component
     */
    private void setupBounds() {
        // Example: width 200, padding 10 and bar 20 give left 30 and right 200 - 10 - 20 = 170. A
        // non-square view yields an oval.
        mCircleBounds = new RectF(getPaddingLeft() + mBarWidth, getPaddingTop() + mBarWidth, getWidth() - getPaddingRight() - mBarWidth,
                getHeight() - getPaddingBottom() - mBarWidth);
    }

    private void setupBounds(int layoutWidth, int layoutHeight) {
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        // The smaller of the padded width and height, which is the largest square that fits.
        int minValue = Math.min(layoutWidth - paddingLeft - paddingRight, layoutHeight - paddingBottom - paddingTop);

        // The second term uses the current view size; with padding 0, w 300, h 200 and bar 20 it
        // is 360, so the diameter is 200.
        int circleDiameter = Math.min(minValue, (Math.min(getHeight(), getWidth()) * 2) - (mBarWidth * 2));

        // Centers the square: continuing the example, left = (300 - 200) / 2 = 50 and top = 0,
        // giving bounds (70, 20, 230, 180), a 160-pixel circle.
        int left = paddingLeft + (((layoutWidth - paddingLeft - paddingRight) - circleDiameter) / 2);
        int top = paddingTop + (((layoutHeight - paddingTop - paddingBottom) - circleDiameter) / 2);

        mCircleBounds = new RectF(left + mBarWidth, top + mBarWidth, (left + circleDiameter - mBarWidth), (top + circleDiameter - mBarWidth));
    }

    // ----------------------------------
    // Animation stuff
    // ----------------------------------

    // The extra length of the bar in degrees
    private float mBarExtraLength = 0;

    /**
     * Update the position if the track in an indeterminate state.
     */
    private void updateBarLength(long deltaTimeInMilliSeconds) {
        final double arcStartCycle = 200L;
        final double arcEndCycle = 460L;

        // Phases alternate: 200 ms holding the length, then 460 ms easing it.
        if (mPausedTimeWithoutGrowing >= arcStartCycle) {

            mTimeStartGrowing += deltaTimeInMilliSeconds;

            // End of a phase: the overshoot carries into the next phase, the hold restarts and the
            // direction flips.
            if (mTimeStartGrowing > arcEndCycle) {
                mTimeStartGrowing -= arcEndCycle;
                mPausedTimeWithoutGrowing = 0;
                mBarGrowingFromFront = !mBarGrowingFromFront;
            }

            // Cosine ease from 0 to 1: at 0 ms cos(pi) gives 0, at 230 ms the result is 0.5, and
            // at 460 ms cos(2 pi) gives 1.
            float distance = (float) Math.cos(((mTimeStartGrowing / arcEndCycle) + 1) * Math.PI) / 2 + 0.5f;
            float destLength = 254.0f;

            if (mBarGrowingFromFront) {
                // The head advances: the extra length grows to 254, so the arc reaches 270
                // degrees.
                mBarExtraLength = distance * destLength;
            } else {
                float newLength = destLength * (1 - distance);
                // The tail catches up: the start angle moves forward by exactly the length lost,
                // so the head stays put while the arc shrinks back to 16.
                mProgress += (mBarExtraLength - newLength);
                mBarExtraLength = newLength;
            }
        } else {
            mPausedTimeWithoutGrowing += deltaTimeInMilliSeconds;
        }

    }

    /**
     * Starts the animation
     */
    private void startAnimation() {
        mAnimationLastTime = SystemClock.uptimeMillis();
        // Triggers the first onDraw, which then keeps invalidating itself.
        invalidate();
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(int progress, int max) {
        // Passes 0 as the value, so the label shows 0, or the mask formatted with 0, when text is
        // enabled.
        setProgress(progress, max, 0);
    }

    /**
     * Set the progress to a specific value
     */
    public void setProgress(int progress, int max, int value) {
        if (mIndeterminate) {
            // This is determinate-only, because in indeterminate mode mProgress holds the
            // spinner's rotation.
            throw new IllegalStateException("Indeterminate progress views have no progress");
        }

        if (progress == 0) {
            mProgress = 0;
        } else if (progress >= max) {
            // Any progress at or above max fills the circle.
            mProgress = 360;
        } else {
            // Integer division happens before rounding: progress 2 of max 7 gives 720 / 7 = 102
            // degrees.
            mProgress = Math.round(progress * 360 / max);
        }

        // A negative value clears the label, as does disabled text.
        if (mShowText && value >= 0) {
            if (mTextMask != 0) {
                // The mask is a string resource format that receives the integer value.
                String text = getContext().getString(mTextMask, value);
                setText(text);
            } else {
                setText(String.valueOf(value));
            }
        } else {
            setText("");
        }

    }

    public void setIndeterminate(boolean indeterminate) {
        // Only the flag changes; paints and bounds stay as last built until the next size change.
        mIndeterminate = indeterminate;
        if (mIndeterminate) {
            startAnimation();
        }
    }

    /**
     * When a SavedState object is required.
     */
    private static class SavedState extends BaseSavedState {

        /**
         * The Creator is required by Parcelable to rebuild this state from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int mProgress;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read order must match writeToParcel: the superclass state first, then the progress
            // int.
            this.mProgress = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.mProgress);
        }
    }
}
