// Engine stand-in: phone number rules, set from the configuration's country code, international
// dial prefixes and short code pattern (ServiceManagerAPI applies them when they change).
package com.dortatra.wcl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: phone number rules, set from the configuration's country code, international
 * dial prefixes and short code pattern (ServiceManagerAPI applies them when they change).
 */
public class PhoneNumberUtils {

    private static String sDefaultCountryCode = "";
    private static List<String> sInternationalPrefixes = new ArrayList<>();
    private static boolean sAllowCountryCodeDup;
    private static boolean sInternationalReplaceByCountryCode;
    private static String sShortCodeRegex;

    public static void setDefaultCountryCode(String countryCode) {
        sDefaultCountryCode = countryCode == null ? "" : countryCode.replace("+", "");
    }

    public static String getDefaultCountryCode() {
        return sDefaultCountryCode;
    }

    public static void setInternationalDialingPrefixes(List<String> prefixes) {
        sInternationalPrefixes = prefixes == null ? new ArrayList<String>() : new ArrayList<>(prefixes);
    }

    public static void setAllowCountryCodeDup(boolean allow) {
        sAllowCountryCodeDup = allow;
    }

    public static void setInternationalReplaceByCountryCode(boolean replace) {
        sInternationalReplaceByCountryCode = replace;
    }

    public static void setShortCodeRegex(String regex) {
        sShortCodeRegex = regex;
    }

    /** Digits with an optional leading '+' (and '*', '#' as dialled), without separators. */
    public static String toCleanFormat(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder clean = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || c == '*' || c == '#' || (c == '+' && clean.length() == 0)) {
                clean.append(c);
            }
        }
        return clean.toString();
    }

    public static String normalizeNumber(String number) {
        return toCleanFormat(number);
    }

    /** A dialable number: 3 to 15 digits, optionally international, or a configured short code. */
    public static boolean isValidNumber(String number) {
        if (TextUtils.isEmpty(number) || !number.matches("[+0-9 ()./-]+")) {
            return false;
        }
        String clean = toCleanFormat(number);
        if (!TextUtils.isEmpty(sShortCodeRegex) && clean.matches(sShortCodeRegex)) {
            return true;
        }
        return clean.matches("\\+?[0-9]{3,15}");
    }

    public static boolean isUSSD(String number) {
        return number != null && number.matches("[*#][0-9*#]*#");
    }

    public static boolean isInternationalNumber(String number) {
        String clean = toCleanFormat(number);
        if (TextUtils.isEmpty(clean)) {
            return false;
        }
        if (clean.startsWith("+")) {
            return true;
        }
        for (String prefix : sInternationalPrefixes) {
            if (clean.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static String toInternationalFormat(String number) {
        return toInternationalFormat(number, sDefaultCountryCode);
    }

    /** The number as +CC..., a national number taking the country code of context ("+39" or "39"). */
    public static String toInternationalFormat(String number, String context) {
        if (!isValidNumber(number)) {
            return number;
        }
        String clean = toCleanFormat(number);
        if (clean.startsWith("+")) {
            return clean;
        }
        for (String prefix : sInternationalPrefixes) {
            if (clean.startsWith(prefix)) {
                return "+" + clean.substring(prefix.length());
            }
        }
        String countryCode = context == null ? "" : toCleanFormat(context).replace("+", "");
        if (TextUtils.isEmpty(countryCode) || (!TextUtils.isEmpty(sShortCodeRegex) && clean.matches(sShortCodeRegex))) {
            return clean;
        }
        if (!sAllowCountryCodeDup && clean.startsWith(countryCode) && clean.length() > countryCode.length() + 6) {
            return "+" + clean;
        }
        return "+" + countryCode + clean;
    }

    public static String toComparisonFormat(String number) {
        return isValidNumber(number) ? toInternationalFormat(number) : number;
    }

    public static String toComparisonFormat(String number, String context) {
        return isValidNumber(number) ? toInternationalFormat(number, context) : number;
    }

    public static boolean sameAs(String a, String b) {
        return sameAs(a, b, null, null);
    }

    /** Two numbers are the same when their international forms match (each with its own context). */
    public static boolean sameAs(String a, String b, String contextA, String contextB) {
        if (a == null || b == null) {
            return a == b;
        }
        String ia = TextUtils.isEmpty(contextA) ? toComparisonFormat(a) : toComparisonFormat(a, contextA);
        String ib = TextUtils.isEmpty(contextB) ? toComparisonFormat(b) : toComparisonFormat(b, contextB);
        return ia.equals(ib);
    }
}
