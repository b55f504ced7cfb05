package com.calmetra.wmc.store.vending.utils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Utils;

/**
 * Store IAB helper class.
 */
public class StoreIabHelper {

    /** IabHelper instance. */
    private static IabHelper sIabHelper;
    /** Whether the billing helper is ready to use. */
    private static boolean sIsReady = false;

    /**
     * Initializes the billing helper, replacing any previous instance.
     *
     * @param callback IabHelper.OnIabSetupFinishedListener callback, called upon completion.
     */
    public static void init(final IabHelper.OnIabSetupFinishedListener callback) {
        // Initiate the billing helper
        sIabHelper = new IabHelper(WmcApplication.getContext(), Utils.getMetaEntry("com.calmetra.wmc.store.PUBLIC_KEY_BASE64"));
        // Debug logging is always on for this helper.
        sIabHelper.enableDebugLogging(true);
        // Setup is asynchronous. Until this listener runs, sIsReady keeps its previous value, even
        // though sIabHelper has already been replaced.
        sIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                ReportManagerAPI.debug("StoreIabHelper", "onIabSetupFinished. isSuccess=" + result.isSuccess());

                // Ready only after a successful setup. A failed setup sets it back to false.
                sIsReady = result.isSuccess();

                // The callback is optional, and readiness is recorded either way.
                if (callback != null) {
                    callback.onIabSetupFinished(result);
                }
            }
        });
    }

    /**
     * Gets the IabHelper instance.
     *
     * @return The IabHelper object.
     */
    public static IabHelper getInstance() {
        // This is null until init has been called.
        return sIabHelper;
    }

    /**
     * Checks whether the billing helper is initialized and ready to use.
     *
     * @return True if ready, false otherwise.
     */
    public static boolean isReady() {
        return sIsReady;
    }
}
