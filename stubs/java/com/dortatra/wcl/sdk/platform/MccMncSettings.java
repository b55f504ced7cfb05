// Engine stand-in: operator specific settings by MCC/MNC. The stand-in engine knows no operator
// specific values, so every lookup finds none and callers use their defaults.
package com.dortatra.wcl.sdk.platform;

import android.content.Context;

import com.dortatra.wcl.sdk.platform.entities.MccMncItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine stand-in: operator specific settings by MCC/MNC. The stand-in engine knows no operator
 * specific values, so every lookup finds none and callers use their defaults.
 */
public class MccMncSettings {

    private static MccMncSettings sInstance;

    private final Map<String, MccMncItem> mItems = new HashMap<>();

    private MccMncSettings() {
    }

    public static synchronized MccMncSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MccMncSettings();
        }
        return sInstance;
    }

    /** The settings of the operator, or null when there are none. */
    public MccMncItem getSettings(String mcc, String mnc) {
        return mItems.get(mcc + "/" + mnc);
    }
}
