package com.calmetra.wmc.store.entities;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.HashMap;
import java.util.Locale;

/**
 * Class that holds strings for different languages.
 * E.g: key->language, value->string.
 */
public class LocalizedStringSet extends HashMap<String, String>
{
    /**
     * Adds an entry for a specific language using the default locale.
     * @param value The value
     */
    public void add(String value)
    {
        add(Locale.getDefault(), value);
    }

    /**
     * Adds an entry for a specific language.
     * @param locale The locale
     * @param value The value
     */
    public void add(Locale locale, String value)
    {
        // Keys are the language code only, so en_US and en_GB share one entry and the later add
        // replaces the earlier one. A null locale throws NullPointerException.
        put(locale.getLanguage(), value);
    }

    /**
     * Gets the value according to the provided locale.
     * @param locale The desired locale
     * @param defaultLocale The default locale to use if no valid entry was found for the desired locale
     * @return The value
     */
    public String getString(Locale locale, Locale defaultLocale)
    {
        String value;

        String language = locale.getLanguage();
        if (containsKey(language)) value = get(language);
        else
        {
            if (defaultLocale != null)
            {
                ReportManagerAPI.warn("LocalizedStringSet", "get. Unknown language: " + language + ". Using the default one."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // Passes null as the fallback, so recursion goes at most one level deep. If the
                // default language is also missing, the first value is used.
                value = getString(defaultLocale, null);
            }
            else
            {
                ReportManagerAPI.warn("LocalizedStringSet", "get. Unknown language: " + language + ". Using the first value available."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // HashMap order is unspecified, so any entry may be returned. An empty set gives
                // an empty string.
                value = isEmpty() ? "" : values().iterator().next();
            }
        }

        return value;
    }

}
