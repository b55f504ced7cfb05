/*
 * Shows an image that grows while a dragged item hovers over it and shrinks back when it leaves,
 * plus a hit test for that hover. A caller reports each state through setState, which animates the
 * view's scale to mMaxScaleFactor on HOVER or back to 1 on NORMAL. mIsScaled makes repeated calls
 * with the same state do nothing. isTouchInside tests a screen point against the view's rectangle,
 * widened by the current scale factor.
 */
package com.calmetra.wmc.chats.quickshare.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;

public class QuickShareItem extends ImageView {

    public enum QuickShareItemState {
        NORMAL,
        HOVER
    }

    /**
     * Read only when entering HOVER, so a change made while already scaled takes effect on the
     * next hover.
     */
    private float mMaxScaleFactor = 1.4f;

    /**
     * Set to the target scale at once, before the 150 ms animation ends, so isTouchInside uses the
     * new size immediately.
     */
    private float mScaleFactor = 1f;

    private boolean mIsScaled = false;

    public QuickShareItem(Context context) {
        super(context);
    }

    public QuickShareItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickShareItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public boolean isTouchInside(float locationScreenX, float locationScreenY) {

        int[] locTrash = new int[2];
        getLocationOnScreen(locTrash);

        RectF rect = new RectF();
        rect.left = locTrash[0];
        rect.top = locTrash[1];
        rect.right = locTrash[0] + getWidth();
        rect.bottom = locTrash[1] + getHeight();

        Matrix matrix = new Matrix();
        // The rectangle is scaled about its centre by the scale factor plus 0.3. Example: a
        // 100x100 view at (0,0) becomes -15..115 when normal (1.3), or -35..135 at the default
        // maximum (1.7).
        matrix.setScale(mScaleFactor + 0.3f, mScaleFactor + 0.3f,
                rect.centerX(),
                rect.centerY());
        matrix.mapRect(rect);

        return rect.contains(locationScreenX, locationScreenY);
    }

    public void setState(QuickShareItemState state) {
        switch (state) {
            case NORMAL:
                if (mIsScaled) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "QuickShareItem", "leaving trash, start scaling down");
                    mScaleFactor = 1f;
                    animate()
                            .scaleX(mScaleFactor)
                            .scaleY(mScaleFactor)
                            .setDuration(150)
                            .setInterpolator(new AccelerateInterpolator());

                    mIsScaled = false;
                }
                break;
            case HOVER:
                // Without this guard, every hover event would restart the animation.
                if (!mIsScaled) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "QuickShareItem", "inside trash, start scaling up");
                    mScaleFactor = mMaxScaleFactor;
                    animate()
                            .scaleX(mScaleFactor)
                            .scaleY(mScaleFactor)
                            .setDuration(150)
                            .setInterpolator(new AccelerateInterpolator());

                    mIsScaled = true;
                }
                break;
        }
    }

    public void setMaxScaleFactor(float maxSize) {
        mMaxScaleFactor = maxSize;
    }

}
