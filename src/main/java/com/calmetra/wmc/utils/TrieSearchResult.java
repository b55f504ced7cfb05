package com.calmetra.wmc.utils;

/**
 * Result of a {@link Trie} search: whether a word was found, where (start inclusive, end
 * exclusive) and the value attached to it.
 */
public class TrieSearchResult<T> {

    private final boolean mFound;
    private final int mStartIndex;
    private final int mEndIndex;
    private final T mAttachment;

    public TrieSearchResult() {
        this(false, -1, -1, null);
    }

    public TrieSearchResult(boolean found, int startIndex, int endIndex, T attachment) {
        mFound = found;
        mStartIndex = startIndex;
        mEndIndex = endIndex;
        mAttachment = attachment;
    }

    public boolean isFound() {
        return mFound;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    public T getAttachment() {
        return mAttachment;
    }
}
