package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The recipients field of the message composer: numbers separated by the prefix character (the
 * composer turns them into chips).
 */
public class ComposerEditText extends EditText {

    private String mPrefix = "";

    public ComposerEditText(Context context) {
        super(context);
    }

    public ComposerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComposerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The character that ends each recipient. */
    public void setPrefix(String prefix) {
        mPrefix = prefix != null ? prefix : "";
    }

    public String getPrefix() {
        return mPrefix;
    }
}
