/*
 * Builds the header map sent with store requests: the platform name and app version, carrier codes
 * from the platform service with zero-filled fallbacks, the MSISDN unless the Store module enables
 * anonymous requests, and an optional product ID and token. The no-argument overload passes null
 * for both optional values.
 */
package com.calmetra.wmc.store;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public abstract class RequestHeaderProvider {

    public static Map<String, String> getRequestHeaders() {
        return getRequestHeaders(null, null);
    }

    /**
     * @param productId Product Id
     * @param token     Token
     * @return HashMap: Platform, Version, Mcc, Mnc and, when present, Msisdn, ProductId, Token
     */
    public static Map<String, String> getRequestHeaders(String productId, String token) {
        String mcc = PlatformService.getMCC();
        String mnc = PlatformService.getMNC();

        Map<String, String> headers = new HashMap<>();
        headers.put("platform", "android");
        headers.put("version", Utils.getAppVersionName());
        // Missing carrier codes fall back to "000" and "00", so the mcc and mnc headers are always
        // present.
        headers.put("mcc", TextUtils.isEmpty(mcc) ? "000" : mcc);
        headers.put("mnc", TextUtils.isEmpty(mnc) ? "00" : mnc);

        if (!ModuleManager.getInstance().isBoolArgumentEnabled("Store", "anonymous_request")) {
            headers.put("msisdn", ConfigurationCache.INSTANCE.getMSISDN());
        }

        if (productId != null) {
            headers.put("productId", productId);
        }

        // A productId is added whenever it is non-null, but a token is added only when it is
        // non-empty.
        if (!TextUtils.isEmpty(token)) {
            headers.put("token", token);
        }

        return headers;
    }
}
