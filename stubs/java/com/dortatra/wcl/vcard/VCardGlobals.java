package com.dortatra.wcl.vcard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Engine stand-in: the vCard tokens and text helpers the vCard classes use. */
public class VCardGlobals {

    /** The vCard versions written. */
    public enum VCardVersion {
        VCARD_2_1,
        VCARD_3_0
    }

    public static final String VCARD_BEGIN_TOKEN = "BEGIN:VCARD";
    public static final String VCARD_END_TOKEN = "END:VCARD";
    /** Line end; it is also used as a regular expression by split. */
    public static final String VCARD_END_LINE_TOKEN = "\r\n";
    public static final String VCARD_ASSIGNMENT_TOKEN = ":";
    public static final String VCARD_SEPARATOR_TOKEN = ";";
    /** A folded line continues on a line starting with a space (or a tab). */
    public static final String VCARD_CONTINUATION_TOKEN = " ";
    public static final String VCARD_CONTINUATION_ALT_TOKEN = "\t";
    public static final int VCARD_MAX_COLUMN_SIZE = 75;

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Equal strings, null equal to null. */
    public static boolean isEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Joins values with the separator; a null list gives an empty string, a null value an empty field. */
    public static String join(List<String> values, String separator) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    builder.append(separator);
                }
                if (values.get(i) != null) {
                    builder.append(values.get(i));
                }
            }
        }
        return builder.toString();
    }

    /** Quoted-printable encoding of the UTF-8 bytes of value. */
    public static String quotedPrintableEncode(String value) {
        StringBuilder builder = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c >= 33 && c <= 126 && c != '=' && c != ';' && c != ':') {
                builder.append((char) c);
            } else if (c == ' ') {
                builder.append(' ');
            } else {
                builder.append('=').append(String.format("%02X", c));
            }
        }
        return builder.toString();
    }

    /** Decodes quoted-printable text into UTF-8 text; soft line breaks are dropped. */
    public static String quotedPrintableDecode(String value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 3;
            } else if (c == '=') {
                // A soft line break (or a stray '='): skip it and any line end after it.
                i++;
                while (i < value.length() && (value.charAt(i) == '\r' || value.charAt(i) == '\n')) {
                    i++;
                }
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i++;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) != -1;
    }
}
