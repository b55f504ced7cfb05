package com.calmetra.wmc.calls.smartdialer;

import java.text.Normalizer;

/**
 * Gives the dial pad map the smart dial search uses.
 */
public class SmartDialPrefix {

    private static final SmartDialMap sMap = new LatinSmartDialMap();

    public static SmartDialMap getMap() {
        return sMap;
    }

    /**
     * The letters of the Latin alphabet on a phone dial pad (abc on 2 ... wxyz on 9); accented
     * letters count as their base letter.
     */
    private static class LatinSmartDialMap implements SmartDialMap {

        private static final String KEYS = "22233344455566677778889999";

        @Override
        public boolean isValidDialpadCharacter(char c) {
            return isValidDialpadAlphabeticChar(c) || (c >= '0' && c <= '9');
        }

        @Override
        public boolean isValidDialpadAlphabeticChar(char c) {
            return c >= 'a' && c <= 'z';
        }

        @Override
        public char getDialpadNumericCharacter(char c) {
            return isValidDialpadAlphabeticChar(c) ? KEYS.charAt(c - 'a') : c;
        }

        @Override
        public char normalizeCharacter(char c) {
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            return Character.toLowerCase(base.charAt(0));
        }
    }
}
