/*
 * Callback interface whose single no-argument method signals that the locale was updated.
 */
package com.calmetra.wmc.locale.cb;

public interface ILocaleEventListener {

    void onLocaleUpdated();
}
