package com.calmetra.wmc.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Prefix tree of words, each with a value attached, to find the words (the emoticons'
 * expressions) inside a text. At one position the longest word wins.
 */
public class Trie<T> {

    private static final class Node<T> {
        final Map<Character, Node<T>> children = new HashMap<>();
        boolean isWord;
        T attachment;
    }

    private Node<T> mRoot = new Node<>();

    /** Adds word with its attachment (a word added again gets the new attachment). */
    public void add(String word, T attachment) {
        if (word == null || word.isEmpty()) {
            return;
        }
        Node<T> node = mRoot;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            Node<T> next = node.children.get(c);
            if (next == null) {
                next = new Node<>();
                node.children.put(c, next);
            }
            node = next;
        }
        node.isWord = true;
        node.attachment = attachment;
    }

    public void clear() {
        mRoot = new Node<>();
    }

    /** The first word in text (never null; not found when there is none). */
    public TrieSearchResult<T> getFirstWordOccurrence(CharSequence text) {
        return getFirstWordOccurrence(text, 0);
    }

    /** The first word in text starting at from or later (never null; not found when there is none). */
    public TrieSearchResult<T> getFirstWordOccurrence(CharSequence text, int from) {
        if (text != null) {
            for (int start = Math.max(from, 0); start < text.length(); start++) {
                TrieSearchResult<T> result = longestAt(text, start);
                if (result != null) {
                    return result;
                }
            }
        }
        return new TrieSearchResult<>();
    }

    /** The word of text that ends last (the longest of those), or null when there is none. */
    public TrieSearchResult<T> getLastWordOccurrence(CharSequence text) {
        TrieSearchResult<T> last = null;
        if (text != null) {
            for (int start = 0; start < text.length(); start++) {
                TrieSearchResult<T> result = longestAt(text, start);
                if (result != null && (last == null || result.getEndIndex() > last.getEndIndex())) {
                    last = result;
                }
            }
        }
        return last;
    }

    private TrieSearchResult<T> longestAt(CharSequence text, int start) {
        Node<T> node = mRoot;
        TrieSearchResult<T> found = null;
        for (int i = start; i < text.length(); i++) {
            node = node.children.get(text.charAt(i));
            if (node == null) {
                break;
            }
            if (node.isWord) {
                found = new TrieSearchResult<>(true, start, i + 1, node.attachment);
            }
        }
        return found;
    }
}
