// Engine stand-in: splitting and escaping of separated strings ('\' escapes a separator or itself).
package com.dortatra.wcl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: splitting and escaping of separated strings ('\' escapes a separator or itself).
 */
public class StringUtils {

    public static String escape(String text, char separator) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == separator || c == '\\') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    public static List<String> split(String text, char separator) {
        return split(text, separator, 0);
    }

    /** Splits on unescaped separators into at most limit parts (0: no limit), unescaping each part. */
    public static List<String> split(String text, char separator, int limit) {
        if (text == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                part.append(text.charAt(++i));
            } else if (c == separator && (limit <= 0 || parts.size() < limit - 1)) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        return parts;
    }
}
