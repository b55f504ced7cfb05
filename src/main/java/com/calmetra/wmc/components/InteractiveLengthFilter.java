/*
 * An InputFilter that caps text at mMax characters, trimming an insertion to fit without splitting
 * a surrogate pair. The callback fires when nothing of an insertion fits, at most once until an
 * edit fits whole again.
 */
package com.calmetra.wmc.components;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Simple wrapper to {@link android.text.InputFilter.LengthFilter} adding callback support and send warn
 * only once.
 */
public class InteractiveLengthFilter implements InputFilter {

    private ILengthFilterCallback mCallback;

    private int mMax;

    private boolean mWarnSent = false;

    public InteractiveLengthFilter(int max, ILengthFilterCallback callback) {
        mMax = max;
        mCallback = callback;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Room left after removing the replaced range; e.g. max 10, dest 8, no replacement, 5
        // inserted gives 2, so 2 characters are kept.
        int keep = mMax - (dest.length() - (dend - dstart));
        if (keep <= 0) {
            onLengthExceeded();
            return "";
        } else if (keep >= end - start) {
            mWarnSent = false;
            return null; // keep original
        } else {
            keep += start;
            // A kept high surrogate at the cut is dropped too; if that leaves nothing, it counts
            // as exceeded.
            if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                --keep;
                if (keep == start) {
                    onLengthExceeded();
                    return "";
                }
            }
            return source.subSequence(start, keep);
        }
    }

    private void onLengthExceeded() {
        if (!mWarnSent && mCallback != null) {
            if (!mWarnSent) {
                mCallback.onLengthExceeded();
                mWarnSent = true;
            }
        }
    }
}
