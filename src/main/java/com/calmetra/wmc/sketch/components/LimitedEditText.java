package com.calmetra.wmc.sketch.components;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit text of the sketch balloons: it takes no more than {@link #MAX_LINES} lines of text.
 */
public class LimitedEditText extends EditText {

    /**
     * Most lines a balloon's text takes.
     */
    public static final int MAX_LINES = 5;

    public LimitedEditText(Context context) {
        super(context);
        init();
    }

    public LimitedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setMaxLines(MAX_LINES);
        setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                int lines = 1;
                for (int i = 0; i < result.length(); i++) {
                    if (result.charAt(i) == '\n') {
                        lines++;
                    }
                }
                // Refuse the change when it makes more lines than allowed
                return lines > MAX_LINES ? "" : null;
            }
        } });
    }
}
