/*
 * Widens the line's font metrics so the image fits, then draws it halfway between the line's top
 * and bottom instead of resting it on the baseline.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * ImageSpan drawn centred on the text line instead of on its baseline.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int fontHeight = pfm.descent - pfm.ascent;
            int drHeight = d.getBounds().height();
            // centerY is the middle between ascent and descent. With ascent -30, descent 10 and an
            // image 60 tall, centerY is -10, so ascent becomes -40 and descent 20, which leaves
            // room for the whole image.
            int centerY = pfm.ascent + fontHeight / 2;
            fm.ascent = Math.min(pfm.ascent, centerY - drHeight / 2);
            fm.descent = Math.max(pfm.descent, centerY + drHeight / 2);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        // The width the span takes is the right edge of the drawable's bounds.
        return d.getBounds().right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        Drawable d = getDrawable();
        canvas.save();
        // The baseline y is not used; the image is centred in the space between top and bottom.
        int transY = top + ((bottom - top) - d.getBounds().height()) / 2;
        canvas.translate(x, transY);
        d.draw(canvas);
        canvas.restore();
    }
}
