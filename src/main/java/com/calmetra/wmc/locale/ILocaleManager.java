package com.calmetra.wmc.locale;

import com.calmetra.wmc.locale.cb.ILocaleEventListener;

import java.util.List;
import java.util.Locale;

/**
 * Interface with all locale manager utilities.
 */
public interface ILocaleManager {
    /**
     * Set the default application language.
     *
     * @param language application language
     */
    void setApplicationLanguage(Locale language);

    /**
     * Retrieves all the available application languages defined in the module configuration.
     *
     * @return List with the application languages
     */
    List<Locale> getApplicationLanguages();

    /**
     * Subscribes to receive locale update events.
     *
     * @param listener The listener
     */
    void subscribeLocaleEvents(ILocaleEventListener listener);
}
