/*
 * Sizes itself in inflate from its XML attributes and the screen density, then paints a rounded
 * rectangle over its bounds in draw. The word is added only when those bounds, scaled by the
 * canvas, come close to the drawable's own size. The enabled state, kept in mEnabled, picks
 * between the two shape colours in setState, while setAlpha and setColorFilter act on the paints
 * that draw then uses. inflate must run before the drawable is drawn or measured, since it sets
 * the colours, the text and the sizes.
 */
package com.calmetra.wmc.components;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

import it.fastweb.tryllo.R;

/**
 * Placeholder art for a control that has no picture of its own: one solid rounded shape in its
 * colour, with a short word on it (a string, so it follows the app's language). Written in a
 * drawable's XML as its root tag, with placeholderColor, placeholderWord and placeholderWordColor.
 * A disabled control's shape is drawn in the off colour; a word that its shape, drawn smaller
 * than its size (a fixed-size icon view), can't hold is left out.
 */
public class PlaceholderDrawable extends Drawable {

    private final Paint mShape = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mWord = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    /**
     * Kept as fields so each draw reuses them to read the canvas scale.
     */
    private final float[] mMatrixValues = new float[9];
    private String mText = "";
    private int mWidth;
    private int mHeight;
    private float mRadius;
    private int mColor;
    private int mOffColor;
    /**
     * Starts true to match inflate, which paints the shape in the enabled colour.
     */
    private boolean mEnabled = true;

    @Override
    public void inflate(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) {
        TypedArray values = theme != null ? theme.obtainStyledAttributes(attrs, R.styleable.PlaceholderDrawable, 0, 0)
                : resources.obtainAttributes(attrs, R.styleable.PlaceholderDrawable);
        mColor = values.getColor(R.styleable.PlaceholderDrawable_placeholderColor, Color.GRAY);
        mOffColor = resources.getColor(R.color.placeholder_off, theme);
        mShape.setColor(mColor);
        mWord.setColor(values.getColor(R.styleable.PlaceholderDrawable_placeholderWordColor, Color.WHITE));
        CharSequence word = values.getText(R.styleable.PlaceholderDrawable_placeholderWord);
        values.recycle();
        // A missing word becomes empty text, so the width falls back to the height.
        mText = word == null ? "" : word.toString();
        mWord.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, resources.getDisplayMetrics()));
        mWord.setTextAlign(Paint.Align.CENTER);
        float dp = resources.getDisplayMetrics().density;
        mRadius = 6 * dp;
        mHeight = Math.round(32 * dp);
        // The shape is 32 dp high and at least as wide as it is high; at density 2 a word 60 px
        // wide gives max(64, 60 + 24) = 84 px.
        mWidth = Math.max(mHeight, Math.round(mWord.measureText(mText) + 12 * dp));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, mRadius, mRadius, mShape);
        canvas.getMatrix(mMatrix);
        mMatrix.getValues(mMatrixValues);
        // Length of the canvas's transformed x axis, which gives its scale even under rotation.
        float scale = (float) Math.hypot(mMatrixValues[Matrix.MSCALE_X], mMatrixValues[Matrix.MSKEW_Y]);
        // The word is skipped when the drawn shape is below 90% of the intrinsic size on either
        // side: an 84 px shape drawn 70 px wide at scale 1 is under 75.6 and shows no word.
        if (bounds.width() * scale < mWidth * 0.9f || bounds.height() * scale < mHeight * 0.9f) {
            return;
        }
        // ascent is negative, so this puts the middle of the text on the centre line.
        float y = bounds.exactCenterY() - (mWord.ascent() + mWord.descent()) / 2;
        canvas.drawText(mText, bounds.exactCenterX(), y, mWord);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean setState(int[] state) {
        super.setState(state);
        // The state counts as enabled only when it holds state_enabled.
        boolean enabled = StateSet.stateSetMatches(new int[] {android.R.attr.state_enabled}, state);
        // Returning false when nothing changed tells the caller no redraw is needed.
        if (enabled == mEnabled) {
            return false;
        }
        mEnabled = enabled;
        // setColor replaces the alpha, so the alpha from setAlpha is saved and put back.
        int alpha = mShape.getAlpha();
        mShape.setColor(enabled ? mColor : mOffColor);
        mShape.setAlpha(alpha);
        invalidateSelf();
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mShape.setAlpha(alpha);
        mWord.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // Only the shape is filtered; the word keeps its colour.
        mShape.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
