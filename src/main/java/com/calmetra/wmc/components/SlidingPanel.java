package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * A sliding panel that can be dragged, flung or tapped to expand and collapse.
 */

public class SlidingPanel extends LinearLayout {

    /**
     * A listener to be notified of events on the panel.
     */
    public interface OnSliderMenuUpdateListener {
        /**
         * Callback called when animating the collapse action of the panel.
         *
         * @param oldY Initial value of the Y axis
         * @param newY End value of the Y axis
         */
        void onSliderPanelCollapsed(final float oldY, final float newY);

        /**
         * Callback called when animating the expand action of the panel.
         *
         * @param oldY Initial value of the Y axis
         * @param newY End value of the Y axis
         */
        void onSliderPanelExpanded(final float oldY, final float newY);

        /**
         * Callback called when moving the panel by dragging. It will be called only with the last Y value
         *
         * @param newY End value of the Y axis
         */
        void onSliderPanelUpdated(final float newY);
    }

    private Context              mContext;
    private RelativeLayout       mSliderRootContainer; // The main container of this view
    private LinearLayout         mSliderPicker;        // A view to be used as a 'drag handle'
    private FrameLayout          mSliderContainer;     // The view that contains the slider content
    private TextView             mSliderTitle;         // The title of the view

    private OnSliderMenuUpdateListener mListener;      // Listener for the panel events

    private int mMaxHeight;                            // The height of the slider content container

    private int mMinHeight;                            // The min height of the main container, shown by default

    // Bounds stored after an animation ends, so onLayout(...) keeps the animated position
    private int                 mLeft;
    private int                 mRight;
    private int                 mTop;
    private int                 mBottom;

    private GestureDetector     mGestureDetector;
    private Point               mFirstPoint;
    private Point               mLastPoint;

    /**
     * Set by a tap or fling so that the ACTION_UP that follows does not start a second animation.
     * Cleared on ACTION_UP and ACTION_CANCEL.
     */
    private boolean mFlingOnLastEvent = false;
    /**
     * True only from ACTION_DOWN until the next event. While it is true, setSliderAnimation skips
     * its "stay put" branches, so a bare tap always toggles the panel.
     */
    private boolean mTouchOnLastEvent = false;

    private GestureDetector.SimpleOnGestureListener gestureDetector = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
            // e2.getY() is relative to the picker view. It is passed as an offset, not as a delta.
            updateSliderPosition(mSliderRootContainer, mSliderPicker, e2.getY());
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mFlingOnLastEvent = true;
            // Half the root height lies past the midpoint threshold whenever the picker height
            // plus mMinHeight is positive. With mTouchOnLastEvent still true, the panel toggles.
            setSliderAnimation(mSliderRootContainer, mSliderPicker, mSliderRootContainer.getHeight() / 2, -1, 150);
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            // Flings at 10 px/s or slower are ignored here, and ACTION_UP then runs its own
            // release animation.
            if (Math.abs(velocityY) > 10) {
                mFlingOnLastEvent = true;
                // The flag is set even when the direction does not match. A fling against the
                // panel's state therefore ends with no animation at all.
                if (isSliderShown()) {
                    // Only if we are facing a downwards movement we animate
                    if (e1.getY() < e2.getY()) {
                        setSliderAnimation(mSliderRootContainer, mSliderPicker, mSliderRootContainer.getHeight() / 2, mLastPoint.y, 150);
                    }
                } else {
                    if (e1.getY() > e2.getY()) {
                        setSliderAnimation(mSliderRootContainer, mSliderPicker, mSliderRootContainer.getHeight() / 2, mLastPoint.y, 150);
                    }
                }
            }

            // The detector's return value is ignored by the touch listener.
            return false;
        }
    };

    private View.OnTouchListener pickerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // This runs before the switch, so onSingleTapUp sees mTouchOnLastEvent still true from
            // ACTION_DOWN.
            mGestureDetector.onTouchEvent(event);

            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    // Start point kept for ACTION_CANCEL, which animates back from it.
                    mFirstPoint = new Point((int) event.getX(), (int) event.getY());
                    mLastPoint = new Point((int) event.getX(), (int) event.getY());
                    mTouchOnLastEvent = true;
                    // Returning true on ACTION_DOWN is what keeps MOVE and UP events coming to
                    // this listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mTouchOnLastEvent = false;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (mFlingOnLastEvent == false) {
                        // The release position decides the target, and the animation starts from
                        // the last clamped drag offset.
                        setSliderAnimation(mSliderRootContainer, v, event.getY(), mLastPoint.y, 150);
                    }
                    mFlingOnLastEvent = false;
                    mTouchOnLastEvent = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (mFlingOnLastEvent == false) {
                        setSliderAnimation(mSliderRootContainer, v, event.getY(), mFirstPoint.y, 150);
                    }
                    mFlingOnLastEvent = false;
                    mTouchOnLastEvent = false;
                    return true;
                default:
                    mTouchOnLastEvent = false;
                    return false;
            }
        }
    };

    public SlidingPanel(Context context) {
        super(context);
        this.init(context);
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /*** INTERNAL METHODS ***/

    // Internal methods for initialization and setups
    /**
     * Initializes this class
     *
     * @param context A {@link Context} object
     */
    private void init(Context context) {
        this.mContext = context;
        this.mMinHeight = 0; // Initial heights
        // Default content height of 250dp, converted to pixels.
        this.mMaxHeight = (int) Utils.convertDpToPixel(250);
        //  Initialize the Ui components and load the dimensions from the XML
        setUiComponents();
    }

    /**
     * Load the UI components from the XML and config them
     */
    private void setUiComponents() {

        // Attached to this view, so the ids below are looked up inside the inflated layout.
        LayoutInflater.from(mContext).inflate(R.layout.slider_container, this, true);

        mSliderRootContainer = (RelativeLayout) this.findViewById(R.id.slider_root_container);
        mSliderPicker = (LinearLayout) this.findViewById(R.id.slider_picker);
        mSliderContainer = (FrameLayout) this.findViewById(R.id.slider_container);
        // Overrides the container height from the XML with mMaxHeight.
        mSliderContainer.getLayoutParams().height = mMaxHeight;
        mSliderTitle = (TextView) this.findViewById(R.id.slider_picker_title);

        mGestureDetector = new GestureDetector(mContext,
                gestureDetector);
        mSliderPicker.setOnTouchListener(pickerTouchListener);
    }

    /**
     * To be used with Animations so the changed position actually remains
     *
     * @param changed Flag indicating if the View has changed its size, location or parent's size (part of {@link View#onLayout(boolean, int, int, int, int)})
     * @param l       Left parent view's position
     * @param t       Top parent view's position
     * @param r       Right parent view's position
     * @param b       Bottom parent view's position
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // To be used with Animations so the changed position actually remains
        if (mSliderRootContainer == null || mBottom == 0 || mTop == 0) {
            // With no stored bounds, a normal layout is used. A stored top of exactly 0 also
            // counts as none.
            super.onLayout(changed, l, t, r, b);
        } else {
            // Reapplies the bounds saved when the last animation ended, so a relayout keeps the
            // panel where it was animated.
            mSliderRootContainer.layout(mLeft, mTop, mRight, mBottom);
        }
    }

    /*** PUBLIC API ***/

    public void setSliderUpdateListener(OnSliderMenuUpdateListener listener) {
        this.mListener = listener;
    }

    public void setSliderContent(View view) {
        if (mSliderContainer != null) {
            mSliderContainer.removeAllViews();
            mSliderContainer.addView(view);
        }
    }

    /**
     * Replace the Fragment that is being shown
     *
     * @param fm                A {@link FragmentManager} object
     * @param f                 The new {@link Fragment} to be shown
     * @param shouldAddToBState true if the Fragment should be added to the backstack, false otherwise
     * @param shouldAnimate     true if we should animate the transition, false otherwise
     */
    public void replaceFragment(FragmentManager fm, Fragment f, boolean shouldAddToBState, boolean shouldAnimate) {
        FragmentTransaction ft = fm.beginTransaction();
        if (shouldAnimate) {
            // Raw animation resource ids, in setCustomAnimations order: enter, exit, pop enter,
            // pop exit.
            ft.setCustomAnimations(2130968590, 2130968594, 2130968586, 2130968598);
        }
        final Fragment oldFragment = fm.findFragmentById(R.id.slider_container);
        if (null != oldFragment) {
            // The old fragment is hidden rather than removed, so it keeps its state. The new one
            // is added on top of it.
            ft.hide(oldFragment);
        }
        ft.add(R.id.slider_container, f);
        if (shouldAddToBState) {
            // A back press reverses both the hide and the add.
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Gets the {@link Fragment} that is currently attached to the FrameLayout in the sliding panel
     *
     * @param fm A {@link FragmentManager} object
     * @return A {@link Fragment} currently attached to the sliding panel
     */
    public Fragment getCurrentFragment(FragmentManager fm) {
        return fm.findFragmentById(R.id.slider_container);
    }

    /**
     * @return true if the slider is expanded, false otherwise
     */
    public boolean isSliderShown() {
        // Only if we're fully shown then return true
        return mSliderRootContainer != null && mSliderRootContainer.getHeight() == mSliderRootContainer.getBottom();
    }

    /**
     * Sets the {@link #mMaxHeight} and invalidates this view
     * @param maxHeight The new max height
     */
    public void setSliderMaxHeight(int maxHeight) {
        // Saved bounds are cleared so the next onLayout uses the default layout.
        invalidateTranslationValues();
        this.mMaxHeight = maxHeight;
        if (mSliderContainer != null) {
            mSliderContainer.getLayoutParams().height = mMaxHeight;
        }
        invalidate();
    }

    /**
     * Sets the {@link #mMinHeight} and invalidates this view
     * @param minHeight The new min height
     */
    public void setSliderMinHeight(int minHeight) {
        invalidateTranslationValues();
        this.mMinHeight = minHeight;
        invalidate();
    }

    /**
     * Sets the background resource of the draggable panel content
     * @param backgroundResId The new resource id to be used
     */
    public void setSliderPickerBackground(int backgroundResId) {
        this.mSliderPicker.setBackgroundResource(backgroundResId);
    }

    /**
     * Collapses the slider panel immediately without animation
     */
    public void collapseSlider() {
        // Zero duration makes the move immediate. -1 makes the animation start from posY.
        setSliderAnimation(mSliderRootContainer, mSliderPicker,
                (mSliderRootContainer.getHeight() - mSliderPicker.getHeight() - mMinHeight) / 2, -1, 0);
    }

    /**
     * Sets the animation for this view
     *
     * @param rootContainer The SlidingPanel's main container
     * @param pickerView The movable panel view
     * @param posY The last position on the Y axis
     * @param lastPosY The position on the Y axis before animation
     * @param duration The duration of the animation
     */
    private void setSliderAnimation(final View rootContainer, final View pickerView, float posY, float lastPosY,
            int duration) {
        float fromY;
        float toY;

        float transY;

        TranslateAnimation anim;

        // Threshold is half the travel, (root height - picker height - mMinHeight) / 2. Example:
        // 600, 50 and 0 give a travel of 550 and a threshold of 275. When expanded, a release at
        // 200 stays open and a release at 300 collapses.
        if (isSliderShown()) {
            if ((posY < (rootContainer.getHeight() - pickerView.getHeight() - mMinHeight) / 2) && !mTouchOnLastEvent) {
                // -1 means "no previous position, start from posY". A real lastPosY of -1 is read
                // the same way.
                fromY = (lastPosY == -1 ? posY : lastPosY);
                toY = 0;

                transY = 0;
                anim = new TranslateAnimation(0, 0, fromY, toY);
            } else {
                fromY = (lastPosY == -1 ? posY : lastPosY);

                // Collapsed top. Since top is 0 when shown, this equals the travel (550 in the
                // example).
                transY = rootContainer.getTop() + rootContainer.getHeight() - pickerView.getHeight() - mMinHeight;
                toY = transY;
                anim = new TranslateAnimation(0, 0, fromY, toY);
            }
        } else {
            if (!(Math.abs(posY) > (rootContainer.getHeight() - pickerView.getHeight() - mMinHeight) / 2) && !mTouchOnLastEvent) {
                transY = rootContainer.getHeight() - pickerView.getHeight() - mMinHeight;
                fromY = (lastPosY == -1 ? posY : lastPosY);
                toY = 0;
                anim = new TranslateAnimation(0, 0, fromY, toY);
            } else {
                // From a collapsed top of 550 this gives 0, the expanded top.
                transY = rootContainer.getTop() - rootContainer.getHeight() + pickerView.getHeight() + mMinHeight;
                fromY = (int) (lastPosY == -1 ? posY : lastPosY);

                // The start offset is clamped so the expand animation never starts below the
                // current position.
                if (fromY > 0) {
                    fromY = 0;
                }
                // Moves up by the full travel, e.g. -550.
                toY = -rootContainer.getHeight() + pickerView.getHeight() + mMinHeight;

                anim = new TranslateAnimation(0, 0, fromY, toY);
            }
        }

        // Position applied to the container once the animation ends
        final float newTransY = transY;

        if (mLastPoint == null) {
            // Stores the target top so the next release animation starts from it.
            mLastPoint = new Point(0, (int) newTransY);
        } else {
            mLastPoint.y = (int) newTransY;
        }

        if (mListener != null) {
            // Chosen by the target top, because the layout only changes in onAnimationEnd.
            // Both collapsed targets equal the full travel.
            if (newTransY != rootContainer.getHeight() - pickerView.getHeight() - mMinHeight) {
                mListener.onSliderPanelExpanded(fromY, toY);
            } else {
                mListener.onSliderPanelCollapsed(fromY, toY);
            }
        }

        anim.setDuration(duration);
        anim.setFillEnabled(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Moves the real layout to the target and saves the bounds for onLayout.
                mLeft = rootContainer.getLeft();
                mTop = (int) newTransY;
                mRight = rootContainer.getWidth();
                mBottom = (int) newTransY + rootContainer.getHeight();
                rootContainer.layout(mLeft, mTop, mRight, mBottom);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rootContainer.startAnimation(anim);
    }

    /**
     * Called when the user updates the controls on the SlidingPanel
     *
     * @param rootContainer The SlidingPanel's main container
     * @param pickerView The movable panel view
     * @param toY The last position on the Y axis
     */
    private void updateSliderPosition(final View rootContainer, final View pickerView, float toY) {
        float dy = 0;
        // dy is the absolute value of toY.
        if (toY > 0) {
            dy = toY;
        } else {
            dy = toY * -1;
        }
        if (dy < pickerView.getHeight() + mMinHeight && toY > pickerView.getHeight() + mMinHeight) {
            return;
        }

        // Clamp the position to the panel's movement range
        if (isSliderShown()) {
            if (toY < 0) {
                toY = 0;
            } else {
                if (toY > rootContainer.getHeight() - pickerView.getHeight() - mMinHeight) {
                    toY = rootContainer.getHeight() - pickerView.getHeight() - mMinHeight;
                }
            }
        } else {
            if (toY > 0) {
                toY = 0;
            } else {
                if (toY < pickerView.getHeight() - rootContainer.getHeight() + mMinHeight) {
                    toY = pickerView.getHeight() - rootContainer.getHeight() + mMinHeight;
                }
            }
        }

        if (mLastPoint == null) {
            mLastPoint = new Point(0, (int) toY);
        } else {
            mLastPoint.y = (int) toY;
        }

        if (mListener != null) {
            mListener.onSliderPanelUpdated(toY);
        }

        // Zero duration with fill-after draws the view at the offset without changing its layout
        // bounds.
        final TranslateAnimation anim = new TranslateAnimation(0, 0, toY, toY);
        anim.setDuration(0);
        anim.setFillAfter(true);
        rootContainer.startAnimation(anim);
    }

    /**
     * @return The current height of the sliding panel
     */
    public int getCurrentHeight() {
        // Visible part of the panel, e.g. 600 - 550 = 50 when collapsed.
        return mSliderRootContainer != null ? getHeight() - mSliderRootContainer.getTop() : 0;
    }

    /**
     * Reset all the values used in the animations.
     */
    private void invalidateTranslationValues() {
        mLeft = mRight = mTop = mBottom = 0;
    }

    /**
     * Show the panel Title
     *
     * @param res The string resource to be used as {@link #mSliderTitle} text
     */
    public void enablePickerTitle(int res) {
        enablePickerTitle(getResources().getString(res));
    }

    /**
     * Show the panel Title
     *
     * @param sliderTitle The text to be used in {@link #mSliderTitle}
     */
    public void enablePickerTitle(String sliderTitle) {
        if (mSliderTitle != null) {
            mSliderTitle.setText(sliderTitle);
            mSliderTitle.setVisibility(View.VISIBLE);
        }
    }
}
