package com.calmetra.wmc.components;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

/**
 * Class responsible to subscribe/unsubscribe from events of the soft keyboard
 */
public class SoftKeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnPreDrawListener {

    /**
     * Soft keyboard events interface
     */
    public interface ISoftKeyboardListener {
        /**
         * Event called when the keyboard is shown
         *
         * @param keyboardHeight height of the keyboard
         */
        public void onSoftKeyboardShown(int keyboardHeight);

        /**
         * Event called when the keyboard is hidden
         */
        public void onSoftKeyboardHide();

        /**
         * Event to skip next frame
         *
         * @param skip Flag to skip frame or not
         */
        public void onSkipNextFrame(boolean skip);

        /**
         * Checks wheter the emoticons grid is visible or not
         *
         * @return <code>true</code> if the emoticons grid is visible or
         *         <code>false</code> if the emoticons grid is hidden
         */
        public boolean isEmoticonGridVisible();
    }

    private View       mRootView;              // Root view to listen to changes
    private boolean    mIsKeyboardVisible;     // Indicates whether keyboard is visible
    /**
     * Only non-null while subscribed.
     */
    private Rect       mRect;                  // Visible display frame of the root view
    private boolean    mSkipNextDrawPhase;     // Skip next pre-draw phase
    private boolean    mOrientationChanged;    // state used to detect orientation changes
    private ISoftKeyboardListener mListener;   // keyboard events listener

    /**
     * Default constructor
     */
    public SoftKeyboardHelper() {
        mRect = null;
        mRootView = null;
        mListener = null;
        mIsKeyboardVisible = false;
        mSkipNextDrawPhase = false;
    }

    /**
     * Subscription to keyboard events with a specifc listener
     *
     * @param rootView
     *            Root view to be listened to changes
     * @param listener
     *            Listener to be notified of events
     */
    public void subscribeKeyboardEvents(View rootView, ISoftKeyboardListener listener) {
        mListener = listener;
        // Listens on the top view of the window, not on the view passed in.
        mRootView = rootView.getRootView();
        mRect = new Rect();

        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mRootView.getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Unsubscribes from the root view and listener
     */
    public void unsubscribeKeyboardEvents() {
        if (mRootView != null) {
            CompatibilityUtils.removeOnGlobalLayoutListener(mRootView.getViewTreeObserver(), this);
            mRootView.getViewTreeObserver().removeOnPreDrawListener(this);

            // Cleared so a second unsubscribe call does nothing.
            mRootView = null;
            mListener = null;
            mRect = null;
        }
    }

    @Override
    public void onGlobalLayout() {
        mRootView.getWindowVisibleDisplayFrame(mRect);
        int windowRealHeight = Utils.getDisplayDimensions(mRootView.getContext()).y;
        // Example: a display height of 1920 and a frame bottom of 1100 give a keyboard height of
        // 820.
        int heightDifference = (windowRealHeight - mRect.bottom);
        // Gaps of 200 px or less count as no keyboard.
        boolean isVisible = (heightDifference > 200);
        boolean isEmoticonGridVisible = mListener.isEmoticonGridVisible();

        if (isEmoticonGridVisible) {
            // We do not need to skip any pre-draw phase if keyboard is being
            // dismissed or shown
            if (mRect.bottom == windowRealHeight) {
                mSkipNextDrawPhase = false;
            } else {
                mSkipNextDrawPhase = true;
            }
        } else {
            mSkipNextDrawPhase = false;
        }

        // Sent on every layout pass, not only when the value changes.
        mListener.onSkipNextFrame(mSkipNextDrawPhase);

        // After orientationChanged(), the first pass that shows a visibility change is dropped
        // without updating the stored state. The next pass reports it.
        if (mOrientationChanged && (isVisible != mIsKeyboardVisible)) {
            mOrientationChanged = false;
            return;
        }

        mOrientationChanged = false;

        // Callbacks fire only on a change of visibility.
        if (isVisible != mIsKeyboardVisible) {
            mIsKeyboardVisible = isVisible;
            if (mIsKeyboardVisible) {
                mListener.onSoftKeyboardShown(heightDifference);
            } else {
                mListener.onSoftKeyboardHide();
            }
        }
    }

    /**
     * Indicate that there was an orientation change
     */
    public void orientationChanged() {
        mOrientationChanged = true;
    }

    @Override
    public boolean onPreDraw() {
        // Returning false cancels the current draw pass.
        return !mSkipNextDrawPhase;
    }
}
