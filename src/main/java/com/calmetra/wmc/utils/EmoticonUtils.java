/*
 * Repairs EditText text after a delete keystroke so that an emoticon expression is handled whole
 * instead of leaving part of it behind. fixEmoticonString compares the text before and after the
 * deletion and takes a window of beforeText around the cursor. It asks EmoticonManager for the
 * emoticon ending that window, then either drops that emoticon's image span or cuts the whole
 * expression out of beforeText. Any new cursor position is written back through the caller's
 * MutableInteger.
 */
package com.calmetra.wmc.utils;

import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.calmetra.wmc.components.Emoticon;

import java.io.ByteArrayOutputStream;

/**
 * Emoticon utilities
 */
public class EmoticonUtils {

    /**
     * Fix of emoticon string when it was deleted on text input
     *
     * @param inputMessage the edittext component related to the delete operation
     * @param beforeText the text before the delete character command
     * @param currentText the resulting text after command execution
     * @param lastEmoticonStartIndexBeforeCursor init index of beforeText where the delete operation
     *     took place
     * @param lastEmoticonEndIndexBeforeCursor end index of before text where the delete operation
     *     took place
     * @param selectionPos {@link MutableInteger} with the selection position of edit text
     * @return new String for EditText
     */
    public static String fixEmoticonString(
            EditText inputMessage,
            String beforeText,
            String currentText,
            int lastEmoticonStartIndexBeforeCursor,
            int lastEmoticonEndIndexBeforeCursor,
            MutableInteger selectionPos) {
        // The input text is returned unchanged unless the text got shorter and an image-backed
        // emoticon is found in the window.
        String result = currentText;

        if (!TextUtils.isEmpty(beforeText)
                && !TextUtils.isEmpty(currentText)
                && currentText.length() < beforeText.length()
                && !currentText.equals(beforeText)) {

            int startIndex;
            // The window starts 8 characters before the position just after the cursor, clamped at
            // 0; e.g. selection 10 gives 11 - 8 = 3.
            int begin = selectionPos.value + 1;
            begin = begin - 8;
            startIndex = begin > 0 ? begin : 0;
            // A known emoticon start from the caller takes priority over the computed start.
            startIndex =
                    (lastEmoticonStartIndexBeforeCursor != -1)
                            ? lastEmoticonStartIndexBeforeCursor
                            : startIndex;
            int endIndex = selectionPos.value + 1;
            // The end is the position just after the cursor, moved further right only when the
            // caller's emoticon end lies beyond it.
            endIndex =
                    (lastEmoticonEndIndexBeforeCursor != -1
                                    && lastEmoticonEndIndexBeforeCursor > endIndex)
                            ? lastEmoticonEndIndexBeforeCursor
                            : endIndex;

            // Clamping keeps both substring calls below inside beforeText.
            startIndex = (startIndex < 0) ? 0 : startIndex;
            endIndex = (endIndex > beforeText.length()) ? beforeText.length() : endIndex;

            TrieSearchResult<Emoticon> emoticonResult = null;
            boolean emoticonCopied = false;
            if (startIndex <= endIndex) {
                // 32 is the space character. This branch runs when the deleted character was a
                // space right after the window, so the window without that space is searched. Only
                // a text emoticon counts here, since such emoticons get an image only while
                // followed by a space.
                int len = beforeText.charAt(endIndex - 1);
                if (len == 32
                        && ((endIndex - 1 >= currentText.length()
                                || currentText.charAt(endIndex - 1) != 32))) {
                    if (endIndex - 1 >= startIndex) {
                        emoticonResult =
                                EmoticonManager.getInstance()
                                        .findLastEmoticonPosition(
                                                beforeText.substring(startIndex, endIndex - 1));
                        if (emoticonResult != null && !emoticonResult.getAttachment().isEmoji()) {
                            emoticonCopied = true;
                        }
                    }
                }

                // Otherwise look for any emoticon that ends exactly at the window end.
                if (!emoticonCopied) {
                    emoticonResult =
                            EmoticonManager.getInstance()
                                    .findLastEmoticonPosition(
                                            beforeText.substring(startIndex, endIndex));
                }
            }

            if (emoticonResult != null) {
                // Search indices are relative to the substring, so they are shifted by startIndex;
                // e.g. startIndex 3 and a match at 2..4 gives 5..7 in beforeText.
                int startIndexOfEmoticon = startIndex + emoticonResult.getStartIndex();
                int endIndexOfEmoticon =
                        startIndexOfEmoticon
                                + (emoticonResult.getEndIndex() - emoticonResult.getStartIndex());

                endIndexOfEmoticon =
                        (endIndexOfEmoticon > beforeText.length())
                                ? beforeText.length()
                                : endIndexOfEmoticon;

                // If no ImageSpan covers the range, the expression is shown as plain text and the
                // edited text is kept as typed.
                if (inputMessage != null
                        && inputMessage.getText() != null
                        && inputMessage
                                        .getText()
                                        .getSpans(
                                                startIndexOfEmoticon,
                                                endIndexOfEmoticon,
                                                ImageSpan.class)
                                        .length
                                == 0) {
                    return result;
                }

                // After deleting the space that ended a text emoticon, the characters stay and
                // only the first image span from the emoticon start onward is removed, so it shows
                // as text again.
                if (emoticonCopied) {
                    ImageSpan[] imageSpanArray =
                            (inputMessage != null && inputMessage.getText() != null)
                                    ? inputMessage
                                            .getText()
                                            .getSpans(
                                                    startIndexOfEmoticon,
                                                    currentText.length(),
                                                    ImageSpan.class)
                                    : null;
                    if (imageSpanArray != null && imageSpanArray.length > 0) {
                        inputMessage.getText().removeSpan(imageSpanArray[0]);
                    }
                } else {
                    // For other deletions the emoticon's whole range is cut out of beforeText by
                    // joining the text before and after it.
                    byte[] before =
                            beforeText.substring(0, startIndexOfEmoticon).getBytes();
                    byte[] after =
                            beforeText
                                    .substring(endIndexOfEmoticon, beforeText.length())
                                    .getBytes();
                    int length = before.length + after.length;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
                    bos.write(before, 0, before.length);
                    bos.write(after, 0, after.length);
                    byte[] arr = bos.toByteArray();
                    // An empty result puts the cursor at 0. Otherwise the cursor goes to where the
                    // removed emoticon started.
                    if (arr.length == 0) {
                        selectionPos.value = 0;
                        result = "";
                    } else {
                        result = new String(bos.toByteArray());
                        selectionPos.value = startIndexOfEmoticon;
                    }
                }
            }
        }

        return result;
    }
}
