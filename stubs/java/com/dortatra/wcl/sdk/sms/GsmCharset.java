package com.dortatra.wcl.sdk.sms;

import android.util.Pair;

/**
 * Engine stand-in: the GSM 7-bit default alphabet (3GPP TS 23.038) of SMS: which text fits it,
 * how a text is made to fit it, and how many SMS parts a text takes (160 septets alone, 153 per
 * part when concatenated; an extension-table character takes two).
 */
public class GsmCharset {

    private static final String BASIC = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";
    private static final String EXTENSION = "\f^{}\\[~]|€";

    private static final int SINGLE_PART = 160;
    private static final int MULTI_PART = 153;

    /** A text made to fit the GSM alphabet, with its SMS parts and the septets left in the last one. */
    public static class GSMConvertedTextData {
        private final String mText;
        private final int mPartsCount;
        private final int mRemainingChars;

        public GSMConvertedTextData(String text, int partsCount, int remainingChars) {
            mText = text;
            mPartsCount = partsCount;
            mRemainingChars = remainingChars;
        }

        public String getText() {
            return mText;
        }

        public int getPartsCount() {
            return mPartsCount;
        }

        public int getRemainingChars() {
            return mRemainingChars;
        }
    }

    /** text with each character the GSM alphabet lacks replaced (accents dropped, else '?'). */
    public static GSMConvertedTextData utfToGsmString(String text) {
        StringBuilder converted = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (isGsm(c)) {
                    converted.append(c);
                } else {
                    String plain = java.text.Normalizer.normalize(String.valueOf(c), java.text.Normalizer.Form.NFD)
                            .replaceAll("\\p{M}", "");
                    converted.append(plain.length() == 1 && isGsm(plain.charAt(0)) ? plain.charAt(0) : '?');
                }
            }
        }
        String result = converted.toString();
        int[] counters = count(septets(result));
        return new GSMConvertedTextData(result, counters[0], counters[1]);
    }

    /** (parts, septets left in the last part) of text, or null when text does not fit the GSM alphabet. */
    public static Pair<Integer, Integer> getGSMEncondingInfo(String text) {
        if (text == null) {
            text = "";
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isGsm(text.charAt(i))) {
                return null;
            }
        }
        int[] counters = count(septets(text));
        return new Pair<>(counters[0], counters[1]);
    }

    private static boolean isGsm(char c) {
        return BASIC.indexOf(c) >= 0 || EXTENSION.indexOf(c) >= 0;
    }

    private static int septets(String text) {
        int septets = 0;
        for (int i = 0; i < text.length(); i++) {
            septets += EXTENSION.indexOf(text.charAt(i)) >= 0 ? 2 : 1;
        }
        return septets;
    }

    private static int[] count(int septets) {
        if (septets <= SINGLE_PART) {
            return new int[] {1, SINGLE_PART - septets};
        }
        int parts = (septets + MULTI_PART - 1) / MULTI_PART;
        return new int[] {parts, parts * MULTI_PART - septets};
    }
}
