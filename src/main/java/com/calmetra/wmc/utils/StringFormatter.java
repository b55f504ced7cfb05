package com.calmetra.wmc.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.calmetra.wmc.BaseActivity;

/**
 * Builds styled text (bold, italic, coloured) for names and labels.
 */
public final class StringFormatter {

    /**
     * A text style. A theme attribute holding a flag value (1 normal, 2 bold, 4 italic) names one.
     */
    public enum Style {
        NORMAL(1 << 0),
        BOLD(1 << 1),
        ITALIC(1 << 2);

        private int mValue;

        Style(int value) {
            mValue = value;
        }

        private int value() {
            return mValue;
        }

        /**
         * The style the theme attribute holds; the first style whose bit is set wins, NORMAL when none.
         */
        public static Style fromConfig(int attr) {
            int conf = BaseActivity.getAttributeData(attr);
            for (Style s : Style.values()) {
                if ((s.value() & conf) > 0) {
                    return s;
                }
            }
            return NORMAL;
        }
    }

    private StringFormatter() {
    }

    /** The text with the style applied over its whole length; a null style leaves it plain. */
    public static CharSequence format(CharSequence text, Style style) {
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        if (style == Style.BOLD) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (style == Style.ITALIC) {
            spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** The text drawn in the colour. */
    public static CharSequence colorize(CharSequence text, int color) {
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
