package com.calmetra.wmc.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.util.Patterns;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.themes.ThemesManagerImpl;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Emoticon manager
 */
public class EmoticonManager
        implements ThemesManagerImpl.IAppThemeListener {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile EmoticonManager sInstance = null;

    /**
     * Stays false until loadElements succeeds, so getInstance retries the load on every call until
     * then.
     */
    private boolean mElementsLoaded = false;

    /**
     * Theme array id that the current content was built from. -1 means nothing is loaded yet, so
     * the first successful load always builds.
     */
    private int mCurrentEmoticonsArrayId = -1;

    private List<IEmoticonsChangeListener> mEmoticonsChangeListeners;

    /**
     * The trie allows us to store all the available emoticons in a way that makes possible to
     * efficiently get the match of one or more emoticons of a given String.
     */
    private Trie<Emoticon> mEmoticonTrie;

    /** MAP NEEDED TO ACCESS THE TAB INFORMATION */
    private List<List<Emoticon>> mEmoticonMatrix;

    /**
     * Tab icons in display order: the recent tab at index 0, then the emoticon tab, then one per
     * emoji category. When every icon resolves, matrix row i matches tab i + 1.
     */
    private List<Integer> mEmoticonsArrayTabs;

    /** MAP NEEDED TO RECENT EMOTICONS */
    private LruCache<String, Emoticon> mRecentEmoticons;

    private EmoticonManager() {
        mEmoticonsChangeListeners = new ArrayList<IEmoticonsChangeListener>();
        mEmoticonTrie = new Trie<Emoticon>();
        mEmoticonMatrix = new ArrayList<List<Emoticon>>();
        mEmoticonsArrayTabs = new ArrayList<Integer>();
        // sizeOf returns 1, so the 50 counts entries. At most 50 recent emoticons are kept, and
        // the least recently used is evicted first.
        mRecentEmoticons = new LruCache<String, Emoticon>(50) {

            @Override
        protected int sizeOf(String key, Emoticon value){
            return 1;
        }
    };

        // Subscribe to theme changes in order to be notified when the theme is changed
        ThemesManager.getInstance().subscribeThemeChanges(this);
    }

    /**
     * Returns the emoticon manager instance
     *
     * @return {@link EmoticonManager}
     */
    public static EmoticonManager getInstance() {
        if (sInstance == null) {
            synchronized (EmoticonManager.class) {
                if (sInstance == null) {
                    sInstance = new EmoticonManager();
                }
            }
        }

        // This check and assignment sit outside the lock, but loadElements itself is synchronized.
        // A failed load (no current activity, or an unresolved theme attribute) is retried on the
        // next call.
        if (!sInstance.mElementsLoaded) {
            sInstance.mElementsLoaded = sInstance.loadElements(false);
        }

        return sInstance;
    }

    /**
     * Stores an emotion
     *
     * @param emoticon The emotion
     */
    private void storeEmoticon(Emoticon emoticon) {
        // Every expression of the emoticon becomes a trie key pointing to the same Emoticon, so
        // any alias is recognised in text.
        String[] strings = emoticon.getExpressions();
        for (String expression : strings) {
            mEmoticonTrie.add(expression, emoticon);
        }
    }

    /**
     * Stores an emoticon list
     *
     * @param selectableEmoticonList List with emoticons
     */
    private void storeEmoticonList(List<Emoticon> selectableEmoticonList) {
        mEmoticonMatrix.add(selectableEmoticonList);
    }

    /**
     * Loads the available elements
     *
     * @param forceUpdate Flag to force update emoticons
     * @return Boolean value with the load operation result.
     */
    private synchronized boolean loadElements(boolean forceUpdate) {
        // Stays false only when no activity is current or the theme has no emoticons array. An
        // unchanged theme still counts as loaded.
        boolean result = false;

        BaseActivity baseActivity = BaseActivity.getCurrentActivity();
        if (baseActivity == null) {
            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG, "EmoticonManager", "Not a valid context");
        } else {
            // Resolve attribute for current theme
            int themeEmoticonsArrayId = BaseActivity.getAttributeId(R.attr.emoticonsArray);
            if (themeEmoticonsArrayId == 0) {
                ReportManagerAPI.log(
                        ReportManagerAPI.LogLevel.LL_DEBUG,
                        "EmoticonManager",
                        "Invalid emoticons array id");
            } else {
                // Content is rebuilt only when the theme points at another array or the caller
                // forces it, so repeated getInstance calls stay cheap.
                if (themeEmoticonsArrayId != mCurrentEmoticonsArrayId || forceUpdate) {
                    mCurrentEmoticonsArrayId = themeEmoticonsArrayId;
                    Resources resources = baseActivity.getResources();
                    // Clears before refilling so that rows, tabs, trie keys and recents do not
                    // pile up across reloads.
                    clearContent();

                    int emoticonId;
                    Emoticon emoticon;
                    TypedArray emoticonsArray;

                    // Initialize main array. This array can have many sub arrays
                    emoticonsArray = resources.obtainTypedArray(themeEmoticonsArrayId);

                    // LinkedHashSet drops duplicates, as judged by Emoticon equality, while
                    // keeping the resource order for the picker row.
                    Set<Emoticon> listOfEmoticon = new LinkedHashSet<Emoticon>();
                    int lengthOfMainArray = emoticonsArray.length();
                    for (int i = 0; i < lengthOfMainArray; i++) {
                        emoticonId = emoticonsArray.getResourceId(i, -1);
                        if (emoticonId != -1) {
                            // Item 0 of the array is the tab icon for this group, not an emoticon.
                            if (i == 0) {
                                storeTabIcon(resources, emoticonId);
                            } else {
                                emoticon = loadEmoticonWithId(resources, emoticonId);
                                storeEmoticon(emoticon);

                                listOfEmoticon.add(emoticon);
                            }
                        }
                    }

                    // Becomes row 0 of the matrix. The emoji category rows follow in resource
                    // order.
                    storeEmoticonList(new ArrayList<Emoticon>(listOfEmoticon));

                    // Order matters here. Emojis must be in the trie before the recent keys are
                    // looked up, and the recent tab is inserted at index 0 after all other tabs.
                    loadEmojis(resources, forceUpdate);
                    loadRecentEmoticons(baseActivity);

                    emoticonsArray.recycle();
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Loads the recent emoticons saved in the preferences
     *
     * @param context The context
     */
    private void loadRecentEmoticons(Context context) {
        String allKeysRecentEmoticons =
                Preferences.getString(context, "recent_used_emoticons_emojis", "");
        // The stored format is the greatest expressions joined with "_", as written by
        // saveRecentEmoticons. The trailing separator yields no empty key because split drops
        // trailing empty strings.
        String[] splitKeys = allKeysRecentEmoticons.split("_");
        TrieSearchResult<Emoticon> trieResult;
        for (String each : splitKeys) {
            trieResult = mEmoticonTrie.getFirstWordOccurrence(each);
            if (trieResult.isFound()) {
                // Keys come back in saved order, least recent first, so putting them in sequence
                // restores the recency order.
                mRecentEmoticons.put(each, trieResult.getAttachment());
            }
        }

        int res = BaseActivity.getAttributeId(R.attr.recentEmoArray);
        TypedArray emojisItems = context.getResources().obtainTypedArray(res);

        // Create the tab icon for this group
        TypedValue out = new TypedValue();
        // Item 0 holds a theme attribute. Its data is resolved to the icon resource for the recent
        // tab.
        emojisItems.getValue(0, out);
        // Inserting at index 0 puts the recent tab before every tab added by loadElements.
        mEmoticonsArrayTabs.add(0, BaseActivity.getAttributeId(out.data));
        emojisItems.recycle();
    }

    /**
     * Loads all the emojis
     *
     * @param resources The resources
     * @param forceUpdate Flag to force update emoticons
     */
    private void loadEmojis(Resources resources, boolean forceUpdate) {
        // Resolve attribute for current theme
        int themeEmojisArrayId = BaseActivity.getAttributeId(R.attr.emojisArray);
        if (themeEmojisArrayId == 0) {
            ReportManagerAPI.log(
                    ReportManagerAPI.LogLevel.LL_DEBUG,
                    "EmoticonManager",
                    "Invalid emojis array id");
        } else if (themeEmojisArrayId != mCurrentEmoticonsArrayId || forceUpdate) {
            // Initialize main array. This array can have many sub arrays
            TypedArray emoticonsArray = resources.obtainTypedArray(themeEmojisArrayId);

            int lengthOfMainArray = emoticonsArray.length();
            int emoticonId;
            for (int i = 0; i < lengthOfMainArray; i++) {

                emoticonId = emoticonsArray.getResourceId(i, -1);

                if (emoticonId != -1) {
                    // Each category becomes its own matrix row and adds its own tab icon.
                    loadEmojisFromCategory(resources, emoticonId);
                }
            }

            emoticonsArray.recycle();
        }
    }

    /**
     * Loads all the emojis of a category
     *
     * @param resources The resources to retrieve the emojis
     * @param emoticonId The emojisId
     */
    private void loadEmojisFromCategory(Resources resources, int emoticonId) {
        Emoticon emoji;
        TypedArray emojisArray = resources.obtainTypedArray(emoticonId);
        Set<Emoticon> listOfEmojis = new LinkedHashSet<Emoticon>();
        int emojisId;
        int length = emojisArray.length();
        for (int j = 0; j < length; j++) {

            emojisId = emojisArray.getResourceId(j, -1);
            if (emojisId != -1) {
                // As in the main emoticon array, item 0 of a category is its tab icon.
                if (j == 0) {
                    // Create the tab icon for this group
                    storeTabIcon(resources, emojisId);

                } else {
                    emoji = loadEmojiWithId(resources, emojisId);

                    // Every emoji is registered in the trie so it is recognised in text, even when
                    // it is hidden from the picker.
                    storeEmoticon(emoji);

                    // Only entries marked "visible" appear in the category row.
                    if (emoji.isDisplayable()) {
                        listOfEmojis.add(emoji);
                    }
                }
            }
        }

        storeEmoticonList(new ArrayList<Emoticon>(listOfEmojis));
        emojisArray.recycle();
    }

    /**
     * Loads the emoji with the respective emojisId
     *
     * @param resources The resources to retrieve the information of the emoji
     * @param emojisId The emojiId
     * @return It returns the emoji
     */
    private Emoticon loadEmojiWithId(Resources resources, int emojisId) {
        Emoticon emoji;
        TypedArray emojiArray = resources.obtainTypedArray(emojisId);
        // Emoji entry layout: item 0 is a string array of expressions, item 1 the drawable, and
        // item 2 the text "visible" when the emoji is shown in the picker.
        int emojiExpressionsId = emojiArray.getResourceId(0, -1);
        int pngResourceId = emojiArray.getResourceId(1, -1);
        boolean showed = "visible".equals(emojiArray.getString(2));

        String[] emojiExpressions = resources.getStringArray(emojiExpressionsId);
        // Only the first expression is used, converted from hex code points to text. For example,
        // "41_42" gives "AB".
        String[] emj = {getStringFromUnicode(emojiExpressions[0])};

        emojiArray.recycle();
        emoji = new Emoticon(emj, pngResourceId, showed, true);
        return emoji;
    }

    /**
     * Saves all the recent emoticons mapped into a string in the preferences
     */
    public void saveRecentEmoticons() {
        StringBuilder recentEmoticonsString = new StringBuilder();
        // snapshot is ordered from least to most recently used, so the saved string keeps that
        // order for loadRecentEmoticons.
        Map<String, Emoticon> map = mRecentEmoticons.snapshot();
        Collection<Emoticon> emoticons = map.values();
        for (Emoticon each : emoticons) {
            // Each entry is followed by "_". For example, entries "a" and "b" give "a_b_".
            recentEmoticonsString.append(each.getGreaterExpression()).append("_");
        }

        Preferences.putString(
                WmcApplication.getContext(),
                "recent_used_emoticons_emojis",
                recentEmoticonsString.toString());
    }

    /**
     * Add an element to the recent emoticons map
     *
     * @param emoticon The emoticon
     */
    public void addRecent(Emoticon emoticon) {
        // Keyed by the greatest expression so that keys match those rebuilt from the preferences.
        // Removing and re-putting leaves the emoticon as the most recently used entry.
        if (mRecentEmoticons.get(emoticon.getGreaterExpression()) != null) {
            mRecentEmoticons.remove(emoticon.getGreaterExpression());
        }
        mRecentEmoticons.put(emoticon.getGreaterExpression(), emoticon);
    }

    /** Deletes all the stored emoticons */
    private void clearContent() {
        mEmoticonTrie.clear();

        // Inner lists are emptied in place, so lists already handed out through getEmoticonMatrix
        // become empty too.
        for (int i = 0; i < mEmoticonMatrix.size(); i++) {
            List<Emoticon> tmpList = mEmoticonMatrix.get(i);
            if (tmpList != null) {
                tmpList.clear();
            }
        }

        mEmoticonMatrix.clear();
        mEmoticonsArrayTabs.clear();
        mRecentEmoticons.evictAll();
    }

    /**
     * Stores the icon that is used as tab
     *
     * @param resources The resources to retrieve the information of the emotion
     * @param emoticonId The emotion id
     */
    private void storeTabIcon(Resources resources, int emoticonId) {
        // Create the tab icon for this group
        TypedArray emoticonArray = resources.obtainTypedArray(emoticonId);
        TypedValue outValue = new TypedValue();
        emoticonArray.getValue(0, outValue);
        // Item 0 holds a theme attribute, resolved to the drawable used as the tab icon. A result
        // of -1 adds no tab.
        int tabIcon = BaseActivity.getAttributeId(outValue.data);
        if (tabIcon != -1) {
            mEmoticonsArrayTabs.add(tabIcon);
        }
        emoticonArray.recycle();
    }

    /**
     * Converts the unicode expression in a type String understandable
     *
     * @param str The unicode associated with the emoticon
     * @return The emoticon in a string format
     */
    private String getStringFromUnicode(String str) {
        StringBuilder builder = new StringBuilder();
        // Each "_"-separated part is one hex code point, handled recursively. For example, "41_42"
        // becomes "A" then "B". A part that is not valid hex throws NumberFormatException.
        int index = str.indexOf('_');
        if (index != -1) {
            // appendCodePoint writes code points above FFFF as a surrogate pair, so the result can
            // be longer than the number of parts.
            builder.appendCodePoint(Integer.parseInt(str.substring(0, index), 16));
            builder.append(getStringFromUnicode(str.substring(index + 1)));
        } else {
            builder.appendCodePoint(Integer.parseInt(str, 16));
        }

        return builder.toString();
    }

    /**
     * Loads the emoticon with the respective emoticonId
     *
     * @param resources The resources to retrieve the information of the emoticon
     * @param emoticonId The emoticonId
     * @return It returns the emoticon
     */
    public Emoticon loadEmoticonWithId(Resources resources, int emoticonId) {
        Emoticon emoticon;
        // Emoticon entry layout: item 0 is a string array of expressions, item 1 the drawable
        // resource.
        TypedArray emoticonArray = resources.obtainTypedArray(emoticonId);

        // Initialize list of expressions
        int emoticonExpressionsId = emoticonArray.getResourceId(0, -1);
        // Initialize id to the drawable resource where the emoticon is located
        int pngResourceId = emoticonArray.getResourceId(1, -1);
        String[] emoticonExpressions = resources.getStringArray(emoticonExpressionsId);
        emoticonArray.recycle();

        // Create emoticon
        emoticon = new Emoticon(emoticonExpressions, pngResourceId);

        return emoticon;
    }

    /**
     * Finds out if an emoticon is at the end of the string.
     *
     * @param input Given string
     * @return the search result of the emoticon ending the given string, or {@code null} if the
     *     string doesn't end with an emoticon.
     */
    public TrieSearchResult<Emoticon> findLastEmoticonPosition(String input) {
        TrieSearchResult<Emoticon> resultTrie = mEmoticonTrie.getLastWordOccurrence(input);
        TrieSearchResult<Emoticon> toReturn = null;

        if (resultTrie != null) {
            // End indexes are exclusive, so only a last match with end equal to input.length() is
            // returned. For example, ":)" in "hi :)" ends at 5.
            if (resultTrie.getEndIndex() == input.length()) {
                toReturn = resultTrie;
            }
        }

        return toReturn;
    }

    /**
     * Gets last emoticon position
     *
     * @param message The message
     * @return int value with the last emoticon position. If this position isn't found this method
     *     returns -1
     */
    public int getLastEmoticonPosition(String message) {
        TrieSearchResult<Emoticon> resultTrie = mEmoticonTrie.getLastWordOccurrence(message);

        // Returns the exclusive end index of the last match, not its start.
        return (resultTrie == null ? -1 : resultTrie.getEndIndex());
    }

    /**
     * Replaces the emoticon expressions with the correspondent images
     *
     * @param inputString The input string
     * @param emoSize The emoji size
     * @param context The context
     * @return {@link SpannableString} object
     */
    public SpannableString replaceEmoticonsWithImages(
            Context context, String inputString, int emoSize) {
        return replaceEmoticonsWithImages(context, inputString, emoSize, -1, false);
    }

    /**
     * Replaces the emoticon expressions with the correspondent images
     *
     * @param inputString The input string
     * @param emoSize The emoji size
     * @param context The context
     * @param isEditText Indicates if the replace is done for an edit text
     * @return {@link SpannableString} object
     */
    public SpannableString replaceEmoticonsWithImages(
            Context context, String inputString, int emoSize, boolean isEditText) {
        return replaceEmoticonsWithImages(context, inputString, emoSize, -1, isEditText);
    }

    /**
     * Replaces the emoticon expressions with the correspondent images
     *
     * @param inputString The input string
     * @param emoSize The emoji size
     * @param context The context
     * @return {@link SpannableString} object
     */
    public SpannableString replaceEmoticonsWithImages(
            Context context, String inputString, int emoSize, int maxIndex, boolean isEditText) {
        // Text that Utils.isLink accepts is returned without any image spans.
        if (Utils.isLink(inputString)) {
            return new SpannableString(inputString);
        }

        // Empty input or a missing context yields an empty string rather than null.
        if (TextUtils.isEmpty(inputString) || context == null) {
            return new SpannableString("");
        }

        SpannableString spannablestring = new SpannableString(inputString);
        ImageSpan imageSpan = null;
        TrieSearchResult<Emoticon> result;
        int from = 0;
        // emoSize is a dimension resource id. Its pixel value is truncated to int and used for
        // both width and height.
        int emoticonSize = (int) context.getResources().getDimension(emoSize);
        Drawable d = null;
        // Maps each index inside a URL or e-mail match to that match's end.
        SparseIntArray urls = getLinkPositionsInText(inputString);
        Integer lastPos;

        result = mEmoticonTrie.getFirstWordOccurrence(inputString, from);
        while (result.isFound()) {
            // A maxIndex of -1 means no limit. Matches come left to right, so the first one ending
            // past maxIndex ends the scan.
            if (maxIndex == -1 || result.getEndIndex() <= maxIndex) {
                lastPos = urls.get(result.getStartIndex());

                // SparseIntArray returns 0 for absent keys, so 0 means the match does not start
                // inside a link. Otherwise the scan resumes one past the link end.
                if (lastPos != 0) {
                    from = lastPos + 1;
                } else {
                    from = result.getEndIndex();

                    Emoticon emo = result.getAttachment();

                    if (isEditText) {
                        // In an edit text, a non-emoji emoticon needs the text start or a space
                        // before it and a space after it. At the very end of the text it stays as
                        // typed: "hi :)" keeps plain text, while "hi :) " gets a span from 3 to 5.
                        boolean isBeginWord =
                                ((result.getStartIndex() == 0
                                        || inputString.charAt(result.getStartIndex() - 1) == ' '));

                        boolean isEndWord =
                                (from == inputString.length() || inputString.charAt(from) == ' ');

                        // Non-emoji emoticons are only replaced once they form a finished word
                        if (emo.isEmoji()
                                || (isBeginWord && isEndWord && from != inputString.length())) {
                            d = CompatibilityUtils.getDrawable(emo.getResourceId());
                            d.setBounds(0, 0, emoticonSize, emoticonSize);
                            imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                            // INCLUSIVE_EXCLUSIVE lets text typed right before the emoticon join
                            // the span, but not text typed right after it.
                            spannablestring.setSpan(
                                    imageSpan,
                                    result.getStartIndex(),
                                    result.getEndIndex(),
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                    } else {
                        d = CompatibilityUtils.getDrawable(emo.getResourceId());
                        d.setBounds(0, 0, emoticonSize, emoticonSize);
                        imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                        spannablestring.setSpan(
                                imageSpan,
                                result.getStartIndex(),
                                result.getEndIndex(),
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            } else {
                break;
            }
            result = mEmoticonTrie.getFirstWordOccurrence(inputString, from);
        }
        urls.clear();

        return spannablestring;
    }

    /**
     * Keys run from each match start to its end inclusive, so an emoticon starting right after a
     * link is skipped too. For example, a URL over 3 to 8 maps keys 3..8 to 8. E-mail matches are
     * stored second and overwrite overlapping URL keys.
     */
    public SparseIntArray getLinkPositionsInText(String text) {

        SparseIntArray urls = new SparseIntArray();
        Matcher urlMatcher = Patterns.WEB_URL.matcher(text);
        Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher(text);
        int start;
        int end;
        for (; urlMatcher.find(); ) {
            start = urlMatcher.start();
            end = urlMatcher.end();
            for (int i = start; i <= end; i++) {
                urls.put(i, end);
            }
        }

        for (; emailMatcher.find(); ) {
            start = emailMatcher.start();
            end = emailMatcher.end();
            for (int i = start; i <= end; i++) {
                urls.put(i, end);
            }
        }

        return urls;
    }

    /**
     * Checks whether the emoticons found in two texts, or their positions, differ
     *
     * @param sequence The previous text
     * @param inputString The current text
     * @return value which says if the pattern has changed or not.
     */
    public boolean hasSmilesChanged(CharSequence sequence, CharSequence inputString) {
        // Emoticons are compared as ordered (emoticon, end index) pairs, so shifting an existing
        // emoticon by typing before it counts as a change.
        ArrayList<Pair<Emoticon, Integer>> old =
                new ArrayList<Pair<Emoticon, Integer>>();
        ArrayList<Pair<Emoticon, Integer>> latest =
                new ArrayList<Pair<Emoticon, Integer>>();
        TrieSearchResult<Emoticon> result;
        int from = 0;
        result = mEmoticonTrie.getFirstWordOccurrence(sequence, from);
        while (result.isFound()) {
            from = result.getEndIndex();
            old.add(new Pair<Emoticon, Integer>(result.getAttachment(), from));
            result = mEmoticonTrie.getFirstWordOccurrence(sequence, from);
        }
        from = 0;
        result = mEmoticonTrie.getFirstWordOccurrence(inputString, from);
        while (result.isFound()) {
            from = result.getEndIndex();
            latest.add(new Pair<Emoticon, Integer>(result.getAttachment(), from));
            result = mEmoticonTrie.getFirstWordOccurrence(inputString, from);
        }

        if (old.size() != latest.size()) return true;

        int size = old.size();
        Pair<Emoticon, Integer> pair1;
        Pair<Emoticon, Integer> pair2;
        for (int i = 0; i < size; i++) {
            pair1 = old.get(i);
            pair2 = latest.get(i);
            if (!(pair1.first.equals(pair2.first) && pair1.second.equals(pair2.second))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Verifies if the number of emoticons in the text differs from the number of image spans
     *
     * @param spansCount total number of image spans in text
     * @param inputString The input string
     * @return value which says if there are missing emoticons in the text
     */
    public boolean isEmoticonSpanMissing(int spansCount, String inputString) {
        // Counts every trie match, including ones that replaceEmoticonsWithImages leaves as text
        // inside links or unfinished words.
        int emoticonCount = 0;
        TrieSearchResult<Emoticon> result;
        int from = 0;
        result = mEmoticonTrie.getFirstWordOccurrence(inputString, from);
        while (result.isFound()) {
            from = result.getEndIndex();
            emoticonCount++;
            result = mEmoticonTrie.getFirstWordOccurrence(inputString, from);
        }

        return (emoticonCount != spansCount);
    }

    /**
     * Replaces the emoticons of the current text by the correspondent images when the emoticons
     * have changed or the update is forced, as long as the text didn't shrink
     *
     * @param sequence The previous text
     * @param inputString The current text
     * @param emoSize The emoji size
     * @param context The context
     * @param onTextChanged Forces the replacement even if the emoticons didn't change
     * @return {@link SpannableString} object, or {@code null} if nothing was replaced
     */
    public SpannableString replaceEmoticonsWithImagesOnText(
            Context context,
            String sequence,
            String inputString,
            int emoSize,
            boolean onTextChanged,
            boolean isEditText) {

        // Text that got shorter never triggers a replacement, even when forced. Both strings must
        // be non-null.
        if ((hasSmilesChanged(sequence, inputString) && inputString.length() >= sequence.length())
                || ((onTextChanged && inputString.length() >= sequence.length()))) {
            return replaceEmoticonsWithImages(context, inputString, emoSize, isEditText);
        } else {
            return null;
        }
    }

    /**
     * Gets the emoticon mapped in a matrix
     *
     * @return List of mapped emoticon
     */
    public List<List<Emoticon>> getEmoticonMatrix() {
        // Returns the live list, which clearContent empties and reloads refill.
        return mEmoticonMatrix;
    }

    /**
     * Gets the {@link LruCache} with the recent emoticon
     *
     * @return The Recent emoticon cache
     */
    public LruCache<String, Emoticon> getRecentEmoticons() {
        return mRecentEmoticons;
    }

    /**
     * Gets the emoticons tabs
     *
     * @return The emoticons tab
     */
    public List<Integer> getEmoticonsTab() {
        // Returns the live list, cleared and refilled on each reload.
        return mEmoticonsArrayTabs;
    }

    @Override
    public void onThemeChanged() {
        // Listeners are notified even when the reload did not succeed.
        mElementsLoaded = loadElements(true);

        // Notify all the listeners that the emoticons data has changed
        for (IEmoticonsChangeListener listener : mEmoticonsChangeListeners) {
            listener.onEmoticonsChanged();
        }
    }

    /** Listener interface for Emoticons change events */
    public interface IEmoticonsChangeListener {

        /** Called when emoticons data has changed */
        public void onEmoticonsChanged();
    }
}
