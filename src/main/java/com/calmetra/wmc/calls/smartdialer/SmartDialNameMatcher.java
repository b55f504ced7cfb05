package com.calmetra.wmc.calls.smartdialer;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches a query typed on the dial pad (digits) against names and numbers: each letter of a name
 * stands for its dial pad key.
 */
public class SmartDialNameMatcher {

    private final String mQuery;
    private final SmartDialMap mMap;

    public SmartDialNameMatcher(String query, SmartDialMap map) {
        mQuery = query;
        mMap = map;
    }


    /**
     * Whether query matches the start of a word of displayName and, once that word is used up,
     * the following words. For example "5647" matches "John Smith" ("John") and "56467" matches
     * it too ("John" and "S"). The ranges that matched are added to matchPositions.
     */
    public boolean matchesCombination(String displayName, String query, ArrayList<SmartDialMatchPosition> matchPositions) {
        if (displayName == null || query == null || query.isEmpty()) {
            return false;
        }
        List<int[]> words = words(displayName);
        for (int first = 0; first < words.size(); first++) {
            List<SmartDialMatchPosition> positions = new ArrayList<>();
            int q = 0;
            for (int w = first; w < words.size() && q < query.length(); w++) {
                int[] word = words.get(w);
                int i = word[0];
                while (i < word[1] && q < query.length() && key(displayName.charAt(i)) == query.charAt(q)) {
                    i++;
                    q++;
                }
                if (i > word[0]) {
                    positions.add(new SmartDialMatchPosition(word[0], i));
                }
                // The next word is only reached once this one is used up.
                if (q < query.length() && i < word[1]) {
                    break;
                }
            }
            if (q == query.length()) {
                matchPositions.addAll(positions);
                return true;
            }
        }
        return false;
    }

    /**
     * Whether query matches the first letters of consecutive words of displayName. For example
     * "57" matches "John Smith". The first letters that matched are added to matchPositions.
     */
    public boolean matchesFirstLetterCombination(String displayName, String query, ArrayList<SmartDialMatchPosition> matchPositions) {
        if (displayName == null || query == null || query.length() < 2) {
            return false;
        }
        List<int[]> words = words(displayName);
        for (int first = 0; first + query.length() <= words.size(); first++) {
            boolean matches = true;
            for (int q = 0; q < query.length() && matches; q++) {
                matches = key(displayName.charAt(words.get(first + q)[0])) == query.charAt(q);
            }
            if (matches) {
                for (int q = 0; q < query.length(); q++) {
                    int start = words.get(first + q)[0];
                    matchPositions.add(new SmartDialMatchPosition(start, start + 1));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The range of number where the digits of query appear (other characters of the number, such
     * as spaces or dashes, are skipped), or null.
     */
    public SmartDialMatchPosition matchesNumber(String number, String query) {
        if (number == null || query == null || query.isEmpty()) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        List<Integer> index = new ArrayList<>();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
                index.add(i);
            }
        }
        int at = digits.indexOf(query);
        if (at < 0) {
            return null;
        }
        return new SmartDialMatchPosition(index.get(at), index.get(at + query.length() - 1) + 1);
    }

    private char key(char c) {
        char normalized = mMap.normalizeCharacter(c);
        return mMap.isValidDialpadCharacter(normalized) ? mMap.getDialpadNumericCharacter(normalized) : 0;
    }

    /** The words of name, as {start, end} ranges of dial pad characters. */
    private List<int[]> words(String name) {
        List<int[]> words = new ArrayList<>();
        int start = -1;
        for (int i = 0; i <= name.length(); i++) {
            boolean valid = i < name.length() && mMap.isValidDialpadCharacter(mMap.normalizeCharacter(name.charAt(i)));
            if (valid && start < 0) {
                start = i;
            } else if (!valid && start >= 0) {
                words.add(new int[] {start, i});
                start = -1;
            }
        }
        return words;
    }
}
