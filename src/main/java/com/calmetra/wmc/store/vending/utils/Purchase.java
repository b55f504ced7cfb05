/*
 * Parses one purchase's JSON on construction and keeps the raw string for toString; invalid JSON
 * throws JSONException to the caller.
 */
package com.calmetra.wmc.store.vending.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app billing purchase, read from the purchase data the billing service returns.
 */
public class Purchase {

    private String mSku;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // optString never yields null, since a missing field becomes an empty string. The token
        // falls back from "token" to "purchaseToken", so if both are missing it is empty.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
