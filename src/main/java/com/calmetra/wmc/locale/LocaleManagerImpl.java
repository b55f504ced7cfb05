/*
 * Saves the chosen application language, applies it to the app resources, and notifies subscribed
 * listeners. A system locale-change receiver is built in the constructor but registered only when
 * the first listener subscribes. It forwards changes only when no app language has been chosen.
 * Listeners sit in a copy-on-write list, so notifying them while another subscribes does not
 * disturb the loop.
 */
package com.calmetra.wmc.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.locale.cb.ILocaleEventListener;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocaleManagerImpl implements ILocaleManager {
    private BroadcastReceiver mBroadcastReceiver;
    private List<ILocaleEventListener> mLocaleListeners = new CopyOnWriteArrayList<>();
    private final Context mContext;

    public LocaleManagerImpl() {
        mContext = WmcApplication.getContext();
        initBroadcastReceiver();
    }

    /**
     * {@inheritDoc}
     */
    public void setApplicationLanguage(Locale language) {
        if (language != null) {
            // Only the language code is stored, so a locale's country or variant is dropped when
            // LocaleUtils rebuilds it.
            Preferences.setApplicationLanguage(language.getLanguage());
            Locale.setDefault(language);
        } else {
            // Clearing the preference makes LocaleUtils fall back to the device language and lets
            // the receiver forward system changes again.
            Preferences.setApplicationLanguage(null);
        }

        // This must run after the preference is written, because LocaleUtils reads the language
        // back from Preferences.
        LocaleUtils.updateLanguage(WmcApplication.getContext());
        handleLocaleUpdate(language);
    }

    /**
     * {@inheritDoc}
     */
    public List<Locale> getApplicationLanguages() {
        List<Locale> languages = new ArrayList<>();
        for (String language : getLanguageCodes()) {
            languages.add(new Locale(language));
        }

        return languages;
    }

    /**
     * Retrieves the available application languages.
     *
     * @return String[] The language codes
     */
    private String[] getLanguageCodes() {
        String rawLanguages = ModuleManager.getInstance()
                .getStringArgument("Locale", "application_languages");
        // Spaces are stripped before splitting. For example, " en, es ,fr," gives
        // ["en","es","fr"], since split drops the trailing empty entry. A null or empty argument
        // gives an empty array.
        return !TextUtils.isEmpty(rawLanguages) ? rawLanguages.replace(" ", "").split(",")
                : new String[]{};
    }

    /**
     * {@inheritDoc}
     */
    public void subscribeLocaleEvents(ILocaleEventListener listener) {
        // The receiver is registered once, when the first listener is added.
        if (mLocaleListeners.isEmpty()) {
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }

        // A listener that is already subscribed is not added again, so it is notified once per
        // update.
        if (!mLocaleListeners.contains(listener)) {
            mLocaleListeners.add(listener);
        }
    }

    /**
     * Init locale events broadcast receiver.
     */
    private void initBroadcastReceiver() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // System locale changes are ignored while the user has an explicit app language.
                if (Preferences.getApplicationLanguage() == null) {
                    handleLocaleUpdate(WmcApplication.getContext().getResources().getConfiguration().locale);
                }
            }
        };
    }

    /**
     * Handle locale updates.
     *
     * @param locale new updated language
     */
    private void handleLocaleUpdate(Locale locale) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "LocaleManager", "Locale changed event receiver. Language=" + locale);
        for (ILocaleEventListener listener : mLocaleListeners) {
            listener.onLocaleUpdated();
        }
    }
}
