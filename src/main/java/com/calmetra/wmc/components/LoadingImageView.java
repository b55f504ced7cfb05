/*
 * Shows an image with a loading state: setLoading flips a flag, adds a custom drawable state for
 * selectors, and starts or clears a hold animation. While that animation runs the view is
 * disabled. When it ends, the view is re-enabled according to a flag, and every view queued
 * through setDelayedViewVisibility is hidden. A configuration change stops the animation and
 * restarts it after the next layout pass if loading is still on.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.CompatibilityUtils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

public class LoadingImageView extends ImageView {

    private static final int[] STATE_LOADING = { R.attr.state_loading };

    /**
     * Static, so this one lock guards the loading flag of every instance of the class, not just
     * this view.
     */
    private static final Object IS_LOADING_LOCK = new Object();

    private boolean mIsLoading = false;

    /**
     * Decides the enabled state given to the view when the hold animation ends; onAnimationStart
     * resets it to true each time.
     */
    private boolean mSetSelectedAfterAnimation;

    private Animation mHoldAnimation = null;

    /**
     * Views set to GONE when the hold animation ends; the list is then emptied, so each queued
     * view is hidden once.
     */
    private List<View> mSetDelayedButtonVisibility = new ArrayList<>();

    public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every constructor loads the same hold animation and attaches the listener, so it exists
        // before setLoading can start it.
        mHoldAnimation = AnimationUtils.loadAnimation(context, 2130968610);
        mHoldAnimation.setAnimationListener(getAnimationListener());
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHoldAnimation = AnimationUtils.loadAnimation(context, 2130968610);
        mHoldAnimation.setAnimationListener(getAnimationListener());
    }

    public LoadingImageView(Context context) {
        super(context);
        mHoldAnimation = AnimationUtils.loadAnimation(context, 2130968610);
        mHoldAnimation.setAnimationListener(getAnimationListener());
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        final int[] drawableState;
        // Asks the superclass for extra room before filling in its own states, then appends
        // state_loading; refreshDrawableState in setLoading makes this run again.
        if (isLoading()) {
            drawableState = super.onCreateDrawableState(extraSpace + STATE_LOADING.length);
            mergeDrawableStates(drawableState, STATE_LOADING);
        } else {
            drawableState = super.onCreateDrawableState(extraSpace);
        }

        return drawableState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // clear hold animation
        clearAnimation();

        // restart hold animation after view is laid out again
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removes itself first, so the restart happens on only one layout pass rather than
                // on every later one.
                CompatibilityUtils.removeOnGlobalLayoutListener(viewTreeObserver, this);

                if (isLoading())
                {
                    startAnimation(mHoldAnimation);
                }
            }
        });
    }

    public void setLoading(final boolean isLoading)
    {
        synchronized (IS_LOADING_LOCK)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "LoadingImageView", "setLoading. currentLoadingValue=" + mIsLoading + "; newLoadingValue=" + isLoading);
            // Acts only on a change, so calling setLoading(true) twice does not restart the
            // animation.
            if (mIsLoading != isLoading)
            {
                mIsLoading = isLoading;
                refreshDrawableState();

                if (isLoading)
                {
                    startAnimation(mHoldAnimation);
                }
                else
                {
                    clearAnimation();
                }
            }
        }
    }

    public boolean isLoading()
    {
        synchronized (IS_LOADING_LOCK)
        {
            return mIsLoading;
        }
    }

    public void setSelectedAfterAnimation(boolean setSelected) {
        mSetSelectedAfterAnimation = setSelected;
    }

    public void setDelayedViewVisibility(View button) {
        mSetDelayedButtonVisibility.add(button);
    }

    private Animation.AnimationListener getAnimationListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Blocks input while animating and resets the flag, so
                // setSelectedAfterAnimation(false) must come after the start to leave the view
                // disabled at the end.
                setEnabled(false);
                mSetSelectedAfterAnimation = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setEnabled(mSetSelectedAfterAnimation);
                for (View view : mSetDelayedButtonVisibility) {
                    view.setVisibility(View.GONE);
                }
                mSetDelayedButtonVisibility.clear();
            }
        };
    }
}
