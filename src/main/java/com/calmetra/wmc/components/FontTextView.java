package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import it.fastweb.tryllo.R;

/**
 * TextView drawn with one of the theme's fonts (customFont or fontStyle attribute, REGULAR by default).
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        FontUtils.setCustomFont(this, context, FontUtils.FONT_STYLES.REGULAR.ordinal());
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this, context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(this, context, attrs);
    }

    /** Draws view's text with the font its customFont or fontStyle attribute names (also for FontButton, FontEditText). */
    static void init(TextView view, Context context, AttributeSet attrs) {
        if (view.isInEditMode()) {
            return;
        }
        FontUtils.setCustomFont(view, context, attrs, R.styleable.FontView, R.styleable.FontView_customFontName,
                R.styleable.FontView_customFontStyle);
    }

    /** Draws the text with the theme's font of the style (a FontUtils.FONT_STYLES ordinal). */
    public boolean setFontStyle(int fontStyle) {
        return FontUtils.setCustomFont(this, getContext(), fontStyle);
    }
}
