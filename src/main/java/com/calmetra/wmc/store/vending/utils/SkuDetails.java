package com.calmetra.wmc.store.vending.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of an in-app product, read from the JSON the billing service returns.
 */
public class SkuDetails {

    private String mSku;
    private String mPrice;
    private String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
