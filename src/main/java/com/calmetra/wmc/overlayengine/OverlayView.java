/*
 * Wraps a FrameLayout shown as a floating window through WindowManager, with a create, show or
 * hide, destroy lifecycle. create builds the container, its window parameters and a touch listener
 * that receives every touch, then sizes it. show attaches the window on first use, makes it
 * visible, then sizes and positions it. size measures the content against the display and writes
 * the result into mLayoutParams, and performMove applies the position fields that dispatchMove
 * stores. Subclasses add content through setContentView and update, and may override the empty
 * hooks.
 */
package com.calmetra.wmc.overlayengine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.Serializable;

public abstract class OverlayView implements TouchManager.TouchInterface {

    /**
     * Made in the constructor and handed to the touch listener built in create.
     */
    protected TouchManager.TouchHandler mTouchHandler;
    protected TouchManager.OverlayViewTouchListener mTouchManager;
    protected WindowManager.LayoutParams mLayoutParams;
    protected boolean mIsDestroyed;
    protected boolean mIsAttached;
    protected boolean mIsShown;
    private String TAG = "OverlayView";
    private Context mContext;
    private WindowManager mWindowManager;
    private boolean mFocusable;
    private boolean mHighDisplayPriority;
    private FrameLayout mContentView;
    protected int mPositionX;
    protected int mPositionY;
    protected boolean mIsMovable;
    protected int mWidthMeasured;
    protected int mHeightMeasured;

    public OverlayView(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchHandler = new TouchManager.TouchHandler();
        mPositionX = 0;
        mPositionY = 0;
    }

    public void setContentView(@LayoutRes int res) {
        // Inflates into the container made by create, so it must be called after create, for
        // example from onCreated.
        LayoutInflater.from(mContext).inflate(res, mContentView, true);
    }

    protected WindowManager.LayoutParams getLayoutParams() {
        int windowType;
        // High display priority selects the TYPE_SYSTEM_ERROR window layer; otherwise TYPE_PHONE
        // is used.
        if (mHighDisplayPriority) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Starts at WRAP_CONTENT until size() writes measured values; touches outside the window
        // pass through, the window takes no key focus and may extend beyond the screen edges.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);

        if (mFocusable) {
            // XOR clears the flag only because it was set just above; applied to params without
            // the flag, it would set it instead.
            params.flags ^= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        // With END gravity, x is an offset from the right edge of the screen and y an offset from
        // the top.
        params.gravity = Gravity.TOP | Gravity.END;

        return params;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        ReportManagerAPI.debug(TAG, "onConfigurationChanged");
        if (mIsDestroyed) {
            return;
        }
        // Measures against the new display size, then applies the stored position again.
        size();
        performMove();
    }

    public void size() {
        // When destroyed, or when Preferences.isCsCallsBarOpen() returns false, the previous
        // measured size is kept.
        if (mIsDestroyed || !Preferences.isCsCallsBarOpen()) {
            return;
        }
        Point dimensions = Utils.getDisplayDimensions(mContext);

        int maxWidth = dimensions.x;
        int maxHeight = dimensions.y;

        // AT_MOST lets the content be smaller than the display but never larger; on a 1080x1920
        // display, content asking for 400x2000 gets a height of 1920.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        final int heighSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);

        mContentView.measure(widthSpec, heighSpec);

        mLayoutParams.width = mContentView.getMeasuredWidth();
        mLayoutParams.height = mContentView.getMeasuredHeight();

        // Cached for performMove, which uses the height to limit the vertical position.
        mWidthMeasured = mLayoutParams.width;
        mHeightMeasured = mLayoutParams.height;

        ReportManagerAPI.debug(TAG, "size | mWidthMeasured: " + mWidthMeasured + " | mWidthMeasured: " + mHeightMeasured);

        // updateLayout does nothing until the window is attached, so during create the size only
        // goes into mLayoutParams for the later addView.
        updateLayout();
    }

    public void create() {
        ReportManagerAPI.debug(TAG, "create");

        // The container passes every touch to mTouchManager; intercept returns false so child
        // views still receive events, and onTouchEvent returns true so the rest of the gesture
        // keeps arriving.
        mContentView = new FrameLayout(mContext) {

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                mTouchManager.onTouch(mContentView, ev);
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                mTouchManager.onTouch(mContentView, ev);
                return true;
            }
        };
        // The container and params must exist before size() uses them, and the touch listener
        // before any touch arrives.
        mLayoutParams = getLayoutParams();
        mTouchManager = new TouchManager.OverlayViewTouchListener(mTouchHandler, this);
        size();
        // Runs after the container exists, so subclasses can inflate their layout here.
        onCreated();
    }

    public void show() {
        ReportManagerAPI.debug(TAG, "show");
        // Repeated show calls do nothing while the view is already shown.
        if (!mIsShown) {
            if (!mIsAttached) {
                // attach adds the window with GONE visibility, and the next line makes it visible.
                attach();
            }
            mContentView.setVisibility(View.VISIBLE);
            size();
            performMove();
            mIsShown = true;
        }
    }

    public void hide() {
        ReportManagerAPI.debug(TAG, "hide");
        // Hiding keeps the window attached and only sets GONE, so a later show skips attach.
        if (mIsShown && mIsAttached) {
            mContentView.setVisibility(View.GONE);
            mIsShown = false;
        }
    }

    public View getView() {
        return mContentView;
    }

    private void attach() {
        ReportManagerAPI.debug(TAG, "attach");
        mContentView.setVisibility(View.GONE);
        mWindowManager.addView(mContentView, mLayoutParams);
        mIsAttached = true;
    }

    private void detach() {
        ReportManagerAPI.debug(TAG, "detach");
        mContentView.setVisibility(View.GONE);
        mWindowManager.removeView(mContentView);
        mIsAttached = false;
    }


    public void destroy() {
        ReportManagerAPI.debug(TAG, "destroy");
        // The subclass hook runs while the window is still attached and the container still
        // exists.
        onDestroy();
        if (mIsAttached) {
            detach();
        }
        // Methods that check mIsDestroyed do nothing from here on.
        mIsDestroyed = true;
        mContentView.setOnTouchListener(null);
        mContentView.destroyDrawingCache();
        mContentView = null;
        mLayoutParams = null;
        mWindowManager = null;
        mContentView = null;
    }

    public void updateLayout() {
        if (!mIsDestroyed && mIsAttached) {
            // Pushes the current size and position in mLayoutParams to the attached window.
            mWindowManager.updateViewLayout(mContentView, mLayoutParams);
        }
    }

    /**
     * Receives the data sent with the service's create or update commands, which may be null.
     */
    public abstract void update(Serializable data);

    public void onCreated() {
    }

    public void onDestroy() {
    }

    public Context getContext() {
        return mContext;
    }

    public View findViewById(int id) {
        // Searches only within this overlay's container.
        return mContentView.findViewById(id);
    }

    public void onMove(int x, int y) {
    }

    public void setIsMovable(boolean isMovable) {
        mIsMovable = isMovable;
    }

    @Override
    public int getPositionX() {
        return mPositionX;
    }

    @Override
    public int getPositionY() {
        return mPositionY;
    }

    @Override
    public void performMove() {
        if (!mIsDestroyed) {
            mLayoutParams.x = mPositionX;

            Point displayDimensions = Utils.getDisplayDimensions(mContext);
            // Only a y of 0 is limited: with a 1920 display and height 200 it stays min(0, 1720) =
            // 0, and only a view taller than the display moves, e.g. height 2000 gives -80; any
            // other y is used as is.
            if (mPositionY == 0) {
                mPositionY = Math.min(Math.max(mPositionY, 0),displayDimensions.y - mHeightMeasured);
            }
            mLayoutParams.y = mPositionY;

            updateLayout();
        }
    }

    @Override
    public void dispatchMove(int x, int y) {
        // Only stores the position and tells the subclass; the window moves when performMove
        // applies it.
        mPositionY = y;
        mPositionX = x;
        onMove(mPositionX, mPositionY);
    }

    @Override
    public void startMove() {

    }

    @Override
    public boolean canMove(int x, int y) {
        // Any position is accepted.
        return true;
    }

    @Override
    public void endMove() {

    }

    @Override
    public boolean isMovable() {
        // False until setIsMovable(true) is called.
        return mIsMovable;
    }

    @Override
    public void onLongPress() {
    }

    @Override
    public void onClick() {
    }
}
