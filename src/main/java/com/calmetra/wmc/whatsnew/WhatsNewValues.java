package com.calmetra.wmc.whatsnew;

/**
 * Constants of the what's new screen.
 */
public final class WhatsNewValues {

    /** Asset holding the what's new pages (JSON: configurations[{version, pages[...]}]). */
    public static final String WHATS_NEW_CONFIG_FILENAME = "whats_new_config.json";

    private WhatsNewValues() {
    }
}
