/*
 * Clips its children to the shape of a nine-patch bitmap. The mask is rebuilt at the view's size
 * on each size change. dispatchDraw draws the children, then paints the mask with DST_IN, so only
 * the parts of the children under the mask's opaque pixels stay visible. Optionally the mask
 * itself, tinted by a multiply color filter, is painted under the children first. Touch handling
 * comes from the message-entry parent class.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.BitmapUtils;

import it.fastweb.tryllo.R;

public class MaskRelativeLayout extends MessageEntryRelativeContainerView {

    private Bitmap mMask;
    private int mMaskId;
    private Paint mPaint;
    private PorterDuffXfermode mDuffXfermode;
    private PorterDuffColorFilter mColorFilter;

    /**
     * Determine whether or not the mask bitmap is also painted, with the color filter applied,
     * underneath the children before they are masked.
     */
    private boolean mPaintMask;

    public MaskRelativeLayout(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        initValues(pAttrs);
    }

    public MaskRelativeLayout(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        initValues(pAttrs);
    }

    public MaskRelativeLayout(Context pContext) {
        super(pContext);
        initValues(null);
    }

    private void initValues(AttributeSet pAttrs) {
        // Defaults to the theme's left chat balloon; the styleable's first attribute can replace
        // it and its second turns mask painting on.
        mMaskId = BaseActivity.getAttributeId(R.attr.chatBalloonLeft);
        if (pAttrs != null) {
            TypedArray myTypedArray = getContext().obtainStyledAttributes(pAttrs, R.styleable.MaskLayout);
            mMaskId = myTypedArray.getResourceId(0, mMaskId);
            mPaintMask = myTypedArray.getBoolean(1, false);
            myTypedArray.recycle();
        }

        mPaint = new Paint();
        mDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        mColorFilter = null;
        // A software layer gives the view its own buffer, so DST_IN combines the mask with the
        // children drawn there.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int pW, int pH, int pOldW, int pOldH) {
        // Built before the superclass call so it matches the new width and height; until the first
        // size change mMask is null and children draw unmasked.
        mMask = BitmapUtils.getNinePatchBitmap(mMaskId, pW, pH, WmcApplication.getContext());
        super.onSizeChanged(pW, pH, pOldW, pOldH);
    }

    @Override
    protected void dispatchDraw(Canvas pCanvas) {
        if (mMask != null) {
            if (mPaintMask) {
                mPaint.setColorFilter(mColorFilter);
                mPaint.setXfermode(null);
                pCanvas.drawBitmap(mMask, 0, 0, mPaint);
            }

            super.dispatchDraw(pCanvas);

            // The tint is only for the underlay, so it is cleared before the masking pass.
            mPaint.setColorFilter(null);
            mPaint.setXfermode(mDuffXfermode);
            pCanvas.drawBitmap(mMask, 0, 0, mPaint);
        } else {
            super.dispatchDraw(pCanvas);
        }
    }

    public void setMaskColorFilter(int pColor) {
        // Only visible when mask painting is on; invalidate redraws with the new tint.
        mColorFilter = new PorterDuffColorFilter(pColor, PorterDuff.Mode.MULTIPLY);
        invalidate();
    }
}
