// Billing stand-in: the Play Store's in-app billing service, which is not on this machine. Its
// products are the sticker store's packages as the store's server (StubServer) serves them: an
// asked SKU is a package id, answered with that package's <price> text and title. It holds the
// purchases a test records through its own call (setPurchase: a buy request paid elsewhere, with
// the signature the test gives); nothing can be paid here, so every buy request answers unpaid.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;

import com.calmetra.stubserver.StubServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BillingStandIn implements IInAppBillingService {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private static final BillingStandIn INSTANCE = new BillingStandIn();

    /** sku -> the developer payload of its latest buy request */
    private final Map<String, String> mPayloads = new LinkedHashMap<>();
    /** sku -> {purchase data, signature} */
    private final Map<String, String[]> mPurchases = new LinkedHashMap<>();

    private BillingStandIn() {
    }

    public static BillingStandIn getInstance() {
        return INSTANCE;
    }

    /**
     * A test's own call: the buy request made for sku was paid elsewhere. Records its purchase
     * (with the request's developer payload) and the signature the test gives it.
     */
    public synchronized void setPurchase(String sku, String signature) {
        String data;
        try {
            data = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
                    .put("developerPayload", mPayloads.get(sku)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mPurchases.put(sku, new String[]{data, signature});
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
                String product = storePackage(sku);
                if (product != null) {
                    try {
                        details.add(new JSONObject().put("productId", sku).put("type", type)
                                .put("price", tag(product, "price")).put("title", tag(product, "title"))
                                .put("description", tag(product, "description")).toString());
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

    /** The store's served descriptor of the package whose id is sku, or null: read through the catalogue's package addresses. */
    private static String storePackage(String sku) {
        try {
            String catalogue = StubServer.read("/store/catalogue.xml");
            Matcher url = Pattern.compile("<url>https?://[^/]+(/[^<]*)</url>").matcher(catalogue == null ? "" : catalogue);
            while (url.find()) {
                String product = StubServer.read(url.group(1));
                if (product != null && sku.equals(tag(product, "id"))) {
                    return product;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** The text of the first element named name in xml (it may carry attributes), or "". */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(2).trim() : "";
    }

    /**
     * Nothing can be paid on this machine: the request ends unpaid, as if the buyer cancelled.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        mPayloads.put(sku, developerPayload);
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
