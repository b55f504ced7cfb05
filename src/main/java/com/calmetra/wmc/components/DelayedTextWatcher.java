/*
 * Debounces typing in an EditText. Each text change stores the trimmed text and restarts a timer,
 * and the listener is called with the latest text only after no change has arrived for the given
 * delay. setListener must be called to attach the watcher. When the field leaves its window, the
 * watcher detaches itself and drops the listener, so any pending or later callback does nothing.
 */
package com.calmetra.wmc.components;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class DelayedTextWatcher {
    private long mDelay;
    private EditText mEditText;
    private ISimpleTextWatcher mListener;
    private Handler mHandler;
    private TextWatcher mTextWatcher;
    private String mInputText;
    private View.OnAttachStateChangeListener mAttachListener;

    public DelayedTextWatcher(long delay, ISimpleTextWatcher listener) {
        mDelay = delay;
        mListener = listener;
        // The Handler uses the looper of the thread that runs the constructor, so the delayed
        // callback runs on that thread.
        mHandler = new Handler();
        mTextWatcher = getTextWatcher();
        mAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                removeListener();
            }
        };
    }

    private TextWatcher getTextWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because the text is trimmed, an edit that only adds or removes surrounding
                // spaces still schedules a callback carrying the same text.
                mInputText = s.toString().trim();
                scheduleUpdate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    public void setListener(EditText editText) {
        mEditText = editText;
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.addOnAttachStateChangeListener(mAttachListener);
    }

    private void removeListener() {
        if (mEditText != null) {
            mEditText.removeTextChangedListener(mTextWatcher);
            mEditText.removeOnAttachStateChangeListener(mAttachListener);
            mHandler.removeCallbacksAndMessages(null);
            mListener = null;
        }
    }

    private void scheduleUpdate() {
        // Cancelling every pending post means only the last change fires. For example, with a 300
        // ms delay and edits at 0, 100 and 250 ms, one callback runs at 550 ms.
        mHandler.removeCallbacksAndMessages(null);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != mListener) {
                    mListener.afterTextChanged(mInputText);
                }
            }
        }, mDelay);
    }
}
