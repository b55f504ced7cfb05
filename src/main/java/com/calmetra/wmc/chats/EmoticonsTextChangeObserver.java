package com.calmetra.wmc.chats;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.sdk.sms.GsmCharset;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.EmoticonUtils;
import com.calmetra.wmc.utils.MutableInteger;
import com.calmetra.wmc.utils.Preferences;

import java.lang.ref.WeakReference;

import it.fastweb.tryllo.R;

/**
 * Observes text input changes to update emoticons and SMS counter.
 * <p>
 * The behaviour depends on an internal state - WatchMode. There can be two modes for this observer:
 * <ul>
 * <li> COUNT: In this state the observed member will update emoticons and update the counter
 * <li> DEFAULT: In this state the observed member will update emoticons
 * </ul>
 */
public class EmoticonsTextChangeObserver implements TextWatcher {

    private EditText mInputMessage;
    private String mPreviousText;
    private String mCurrentText;
    private int mCursorIndex;

    private Context mContext;

    private EmoticonsCharCount mEmoticonsCount;
    private IIsTypingListener mIsTypingListener;

    private WatchMode mMode;

    private int emoStartCursorIndex;
    private int emoEndCursorIndex;

    public EmoticonsTextChangeObserver(Activity context, EditText inputMessage, TextView smsCharCounter, ChatMessage.Tech tech, IIsTypingListener isTypingListener) {
        mInputMessage = inputMessage;
        // The initial text is trimmed, but later snapshots are not. A first edit of text with
        // surrounding spaces therefore always counts as a change.
        mPreviousText = mInputMessage.getText().toString().trim();
        mCursorIndex = inputMessage.getSelectionStart();
        mContext = context;
        mIsTypingListener = isTypingListener;

        // Default behaviour is to count
        mMode = WatchMode.COUNT;

        // The counter is refreshed once here whatever the tech is. After that it updates only for
        // XMS tech.
        mEmoticonsCount = new EmoticonsCharCount(smsCharCounter, mInputMessage, tech);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mCurrentText = s.toString();

        // User deleted a char
        if (before > count) {
            // When characters were removed, part of an emoticon may have been deleted. The text is
            // repaired using the span bounds saved in beforeTextChanged.
            String fixedText = mInputMessage.getText().toString();
            if (fixedText.length() > 0) {
                MutableInteger newSelection = new MutableInteger(mInputMessage.getSelectionStart());
                fixedText = EmoticonUtils.fixEmoticonString(mInputMessage, mPreviousText, fixedText, emoStartCursorIndex, emoEndCursorIndex, newSelection);
                mCurrentText = fixedText;
                mCursorIndex = newSelection.value;
                // Returns early so the start + count cursor rule below does not override the
                // position computed by fixEmoticonString.
                return;
            }
        }

        if (!mPreviousText.equals(mCurrentText)) {
            mCursorIndex = start + count;
        }

    }

    // Called on every text change before emoticons are processed; empty by default so subclasses can override it
    public void onTextChanged(String previousText, String newText) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        onTextChanged(mPreviousText, mCurrentText);

        // The null checks guard against beforeTextChanged having received a null sequence.
        // Unchanged text skips emoticon parsing and typing events.
        if (mCurrentText != null && mPreviousText != null && !mPreviousText.equals(mCurrentText)) {

            // Clamps the cursor because start + count, or the repaired selection, can exceed the
            // current length. setNewText relies on this for charAt(selectionIndex - 1).
            if (mCursorIndex > mCurrentText.length()) {
                mCursorIndex = mCurrentText.length();
            }

            setNewText(mInputMessage, mPreviousText, mCurrentText, mCursorIndex);


            // Handle isTyping
            handleIsTyping();

        }


        // Count
        if (mMode == WatchMode.COUNT) {
            // Counting runs even when the text is unchanged, so the counter still reflects the
            // latest editable content.
            mEmoticonsCount.count(s);
        }
    }

    private void handleIsTyping() {
        if (mIsTypingListener != null) {
            // Typing events are only sent for non-empty text on non-XMS tech
            boolean needsToSendIsTyping = mCurrentText.length() > 0 && !TechUtils.isXms(mEmoticonsCount.mTech);

            mIsTypingListener.handleIsTyping(needsToSendIsTyping);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Captures the text before the edit. It serves both as mPreviousText for comparison and as
        // the source for repairing emoticons on deletion.
        mPreviousText = (s != null) ? s.toString() : null;

        getLastEmoticonIndexesBeforeSelectionStart();
    }

    /**
     * Fetch start and end indexes for closest emoticon span in relation to the cursor position
     */
    private void getLastEmoticonIndexesBeforeSelectionStart() {
        int lastSpanStart = -1;
        int lastSpanEnd = -1;

        int selectionStart = mInputMessage.getSelectionStart();

        // Looks back at most 8 characters before the cursor, clamped to 0. For example, a cursor
        // at 5 searches [0..5].
        int start = selectionStart - 8 > 0 ? selectionStart - 8 : 0;

        // Get emoticon spans in the interval [start..selectionStart]
        ImageSpan[] spans = mInputMessage.getText().getSpans(start, selectionStart, ImageSpan.class);

        // If one or more span exist, get the last element
        if (spans.length > 0) {
            // Keeps only the last span in the window. If none is found, both indexes stay -1.
            lastSpanStart = mInputMessage.getText().getSpanStart(spans[spans.length - 1]);
            lastSpanEnd = mInputMessage.getText().getSpanEnd(spans[spans.length - 1]);
        }

        emoStartCursorIndex = lastSpanStart;
        emoEndCursorIndex = lastSpanEnd;
    }

    /**
     * Iterate text, search for emoticons and replace them with the respective images
     *
     * @param oldText         The previous text on the EditText
     * @param text            The new text on the EditText
     * @param selectionIndex  The cursor position
     */
    private void setNewText(EditText editText, String oldText, String text, int selectionIndex) {
        // If a space precedes the cursor and an emoticon span is missing, force update by parsing the given text
        boolean shouldForceUpdate = false;
        int spansCount = editText.getText().getSpans(0, editText.getText().toString().length(), ImageSpan.class).length;

        // Forces a reparse only when the character just before the cursor is a space and fewer
        // spans exist than emoticons in the text.
        if (text.length() > 0 && selectionIndex > 0 && text.charAt(selectionIndex - 1) == ' ' &&
                EmoticonManager.getInstance().isEmoticonSpanMissing(spansCount, text)) {
            shouldForceUpdate = true;
        }

        SpannableString spannableString = EmoticonManager.getInstance().replaceEmoticonsWithImagesOnText(mContext, oldText, text, R.dimen.emoji_size, shouldForceUpdate, true);

        // If a new spannablestring was returned by the emoticon manager then apply
        // the new string to the EditText immediatelly
        if (spannableString != null) {
            // The composing region is dropped before the content is replaced so the keyboard does
            // not keep editing stale text.
            mInputMessage.clearComposingText();
            mInputMessage.setText(spannableString);
            // The cursor is clamped to the new length, because setSelection past the end throws.
            int newPosition = selectionIndex > spannableString.length() ? spannableString.length() : selectionIndex;
            mInputMessage.setSelection(newPosition);
        }

    }

    public void setTech(ChatMessage.Tech tech) {
        mEmoticonsCount.setTech(tech);
    }

    public void updateCharCounter(String text) {
        mEmoticonsCount.updateCharCounter(text);
    }

    public void setCountLayoutXms() {
        mEmoticonsCount.setCountLayoutXms();
    }

    /**
     * Character count of an Emoticons EditText
     */
    private static class EmoticonsCharCount {
        /**
         * The counter stays hidden while more than this many characters remain in a single part.
         */
        private final int N_XMS_MIN_CHARACTERS = 50;

        private WeakReference<TextView> mSmsCharCounter;
        private WeakReference<EditText> mInputMessage;
        private ChatMessage.Tech mTech;

        private EmoticonsCharCount(TextView smsCharCounter, EditText inputMessage, ChatMessage.Tech tech) {
            mSmsCharCounter = new WeakReference<>(smsCharCounter);
            mTech = tech;
            mInputMessage = new WeakReference<>(inputMessage);

            // Start character counter
            updateCharCounter(inputMessage.getText().toString());
        }

        /**
         * Checks the current text count and updates the sms counter
         * when needed
         *
         * @param s The editable text
         */
        private void count(Editable s) {
            if (TechUtils.isXms(mTech)) {
                updateCharCounter(s.toString());
            }
        }

        /**
         * Updates sms counter
         *
         * @param text The current text
         */
        private void updateCharCounter(String text) {

            // Update counter
            if (mSmsCharCounter.get() != null) {

                int[] counters = getSmsCounters(text);

                // Decides to show the counter based on the number of characters allowed
                if (counters[1] > N_XMS_MIN_CHARACTERS && counters[0] <= 1) {
                    mSmsCharCounter.get().setVisibility(View.GONE);
                } else {
                    mSmsCharCounter.get().setText(buildGSMCounterString(counters));
                    mSmsCharCounter.get().setVisibility(View.VISIBLE);
                }

            }
        }

        /**
         * Gets an array with the total of segmented parts and remaining
         * characters for a given gsm message
         *
         * @param text The current text
         * @return The array with the different counters [total parts / remaining characters]
         */
        private int[] getSmsCounters(String text) {
            int[] counters = new int[2];
            if (shouldNormalize()) {
                GsmCharset.GSMConvertedTextData gsmInfo = GsmCharset.utfToGsmString(text);

                counters[0] = gsmInfo.getPartsCount();
                counters[1] = gsmInfo.getRemainingChars();
            } else {
                Pair<Integer, Integer> smsCounters = GsmCharset.getGSMEncondingInfo(text);

                // A null result from getGSMEncondingInfo falls back to UTF counting with
                // 70-character single and 67-character concatenated segments.
                if (smsCounters == null) {
                    counters[0] = getUTFSmsCounterSegment(text);
                    counters[1] = getUTFSmsCounter(text);
                } else {
                    counters[0] = smsCounters.first;
                    counters[1] = smsCounters.second;
                }
            }
            return counters;
        }

        /**
         * Gets the UTF message character counter
         *
         * @param text The current text
         * @return The counter
         */
        private int getUTFSmsCounter(String text) {
            int smsCharCounter;

            // Gets the total number of characters of one segment only
            int segment = getUTFSmsCounterSegment(text);
            // Example: 70 characters gives 0 remaining. 71 characters gives 2 segments with 63
            // remaining. 134 characters gives 0 remaining.
            if (segment == 1) {
                smsCharCounter = 70 - text.length();
            } else if (text.length() % 67 == 0) {
                smsCharCounter = 0;
            } else {
                smsCharCounter = 67 - text.length() % 67;
            }

            return smsCharCounter;
        }

        /**
         * Gets the UTF message segment counter
         *
         * @param text The current text
         * @return The segment counter
         */
        private int getUTFSmsCounterSegment(String text) {
            int segment;
            if (text.length() <= 70) {
                segment = 1;
            } else {
                // Ceiling division over 67-character segments. Example: 71 / 67 = 1, and the
                // remainder of 4 adds a second segment.
                segment = text.length() / 67;

                if (text.length() % 67 != 0) {
                    segment++;
                }
            }

            return segment;
        }

        /**
         * Returns if the text should be normalized or not
         *
         * @return True if yes, false otherwise
         */
        private boolean shouldNormalize() {
            return Preferences.getSmsInputmode() == ChatValues.SmsInputMode.GSM;
        }

        /**
         * Shows the sms char counter for the current input text when few characters
         * remain or the message needs more than one part.
         */
        private void setCountLayoutXms() {
            if (mInputMessage.get() != null && mSmsCharCounter.get() != null) {
                String currentText = mInputMessage.get().getText().toString();

                int[] counters = getSmsCounters(currentText);

                // Decides to show the counter based on the number of characters allowed
                if (counters[1] <= N_XMS_MIN_CHARACTERS || counters[0] > 1) {
                    mSmsCharCounter.get().setText(buildGSMCounterString(counters));
                    mSmsCharCounter.get().setVisibility(View.VISIBLE);
                }
            }
        }

        private void setTech(ChatMessage.Tech newTech) {
            mTech = newTech;
        }

        private String buildGSMCounterString(int[] counters) {
            // Formats the counter as "remaining (parts)", for example "45 (1)".
            return counters.length == 2 ? counters[1] + " (" + counters[0] + ")" : "";
        }

    }

    /**
     * Behaviour mode
     */
    private enum WatchMode {
        DEFAULT,
        COUNT
    }

    /**
     * Event listener to warn when the user can start or stop typing.
     */
    public interface IIsTypingListener {
        /**
         * Handles user typing event
         *
         * @param start Starts or stops the event
         */
        void handleIsTyping(boolean start);
    }
}
