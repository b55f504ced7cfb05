package com.calmetra.wmc.contacts.utils;

import java.text.Collator;
import java.util.Locale;

/**
 * Compares contact names by how complete they are, to pick the best display name among raw
 * contacts.
 */
public class NameNormalizer {

    /**
     * Compares the complexity of two names: the one with more letters and digits is the more
     * complex; with the same letters (ignoring case and accents), the one that carries case or
     * accents wins, then the longer one.
     *
     * @param name1 First name.
     * @param name2 Second name.
     * @return A positive value when name1 is more complex, negative when name2 is, 0 otherwise.
     */
    public static int compareComplexity(String name1, String name2) {
        String clean1 = lettersAndDigitsOnly(name1);
        String clean2 = lettersAndDigitsOnly(name2);
        if (clean1.length() != clean2.length()) {
            return clean1.length() - clean2.length();
        }
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        if (collator.compare(clean1, clean2) == 0) {
            // Same letters: a name with capitals or accents is richer than the plain form.
            int richness = richness(clean1) - richness(clean2);
            if (richness != 0) {
                return richness;
            }
        }
        return length(name1) - length(name2);
    }

    private static String lettersAndDigitsOnly(String name) {
        StringBuilder builder = new StringBuilder();
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    builder.append(c);
                }
            }
        }
        return builder.toString();
    }

    private static int richness(String name) {
        int count = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c) || c > 0x7F) {
                count++;
            }
        }
        return count;
    }

    private static int length(String name) {
        return name == null ? 0 : name.length();
    }
}
