// Billing stand-in: the Play Store's in-app billing service, which is not on this machine. It knows
// the products it is told about (with their prices) and holds the purchases a test records through
// its own call (setPurchase); nothing can be paid here, so every buy request answers unpaid.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BillingStandIn implements IInAppBillingService {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private static final BillingStandIn INSTANCE = new BillingStandIn();

    /** sku -> price text */
    private final Map<String, String> mPrices = new LinkedHashMap<>();
    /** sku -> {purchase data, signature} */
    private final Map<String, String[]> mPurchases = new LinkedHashMap<>();

    private BillingStandIn() {
    }

    public static BillingStandIn getInstance() {
        return INSTANCE;
    }

    /** Makes a product known, with the price text the store answers for it. */
    public synchronized void setProduct(String sku, String price) {
        mPrices.put(sku, price);
    }

    /** A test's own call: records a purchase (the JSON purchase data and its signature). */
    public synchronized void setPurchase(String sku, String purchaseData, String signature) {
        mPurchases.put(sku, new String[]{purchaseData, signature});
    }

    /** Forgets all products and purchases. */
    public synchronized void reset() {
        mPrices.clear();
        mPurchases.clear();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                String price = mPrices.get(sku);
                if (price != null) {
                    try {
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("price", price)
                                .put("title", sku).put("description", sku).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Nothing can be paid on this machine: the request ends unpaid, as if the buyer cancelled.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : mPurchases.entrySet()) {
            skus.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
