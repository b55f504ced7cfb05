package com.calmetra.wmc.survey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Radio button that draws its button drawable in the middle of the view instead of at the start,
 * used for the NPS scale.
 */
public class RadioButtonCenter extends RadioButton {

    private Drawable mButtonDrawable;

    public RadioButtonCenter(Context context) {
        super(context);
    }

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonCenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {
        // The drawable is kept here and drawn centred in onDraw; the base class draws none.
        mButtonDrawable = drawable;
        super.setButtonDrawable(null);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mButtonDrawable != null) {
            mButtonDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mButtonDrawable != null) {
            int width = mButtonDrawable.getIntrinsicWidth();
            int height = mButtonDrawable.getIntrinsicHeight();
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            mButtonDrawable.setBounds(left, top, left + width, top + height);
            mButtonDrawable.draw(canvas);
        }
    }
}
