package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import it.fastweb.tryllo.R;

/**
 * EditText drawn with one of the theme's fonts (customFont or fontStyle attribute, REGULAR by default).
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        FontUtils.setCustomFont(this, context, FontUtils.FONT_STYLES.REGULAR.ordinal());
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontTextView.init(this, context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontTextView.init(this, context, attrs);
    }

    /** Draws the text with the theme's font of the style (a FontUtils.FONT_STYLES ordinal). */
    public boolean setFontStyle(int fontStyle) {
        return FontUtils.setCustomFont(this, getContext(), fontStyle);
    }
}
