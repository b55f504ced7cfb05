// Billing stand-in: the Play Store's in-app billing service, which is not on this machine. Its
// products are the sticker store's packages as the store's server (StubServer) serves them: an
// asked SKU is a package id, answered with that package's <price> text and title. It holds the
// purchases a test records through its own call (setPurchase: a buy request paid elsewhere),
// signed as the Play store signs them, with the private half of the app's billing key whose public
// half is in the manifest; nothing can be paid here, so every buy request answers unpaid.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.calmetra.stubserver.StubServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BillingStandIn implements IInAppBillingService {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    /** The private half of the app's billing key (PKCS#8), made for this stand-in. */
    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAPjFdkd8NquAx5Mz0FHj/iHWJl6z/geRMI7AR+LwVtXyW/3e1XCeZVOb5QA+jpWjI3ge4PfM3oBTzGxOL5dMnu9UqcwhAdyRBIfJg9oI0RELOsE/dc6u4tgq65PD5+MQbTKZymyJtF0SryL+OylxmenUANNopssGYp+b5u7P0jsHAgMBAAECgYB7ZZcyBk8n6w0T21OuCyV3qz4FI8sR/dbUOFRwIT8xiLJQz0OYRTmFq4KACIe5ed6SKt70i86iYO65ml7I8dyzaDAnfPY1H3MTp3h7Ywj2HhZ/6e4aAwzMTYp8H2dOWL/5t2QqSYXMZ52vvUMDHUfReWgqdfEZdsbZsdexq9eDQQJBAP8kRapnE3eWIsaqKh6HwqpgiIA1Z4vt93DCkThUL24l9QlccQV7kFroIo9ojUHea1TqV1b/FT99GY1k4eJGV68CQQD5m7QpMihntP407yXKsG2KDKs252p/ezLcUNARRGcOnqo2Y1KBizA3DVicCPHNDS7q/mNjTnGkv4fw8zvNsNApAkEA0Rgb08vHo3CyLVfVTtH50gFsvI2Hv6CU8Z8yvhQYDtAiobpVkaWzJx0o/Zg0c6/hDGVEkLJZ6n8OitcLW5JEVwJANNpQYqy5O4Rqk2DUGsAS4blfA6gqt8WpdlcyR4W5YLIeDpgnX0DOu8l6qseGE8on1iB5gQyaKa1Ypp+KWTqISQJBANyyERCWlfu1Rnz+hUiNK9no/ZD83Ms5576z7NR400XNsTQZOGPKqnxds2mtQ0RJOKpUB0KU0cN5mZEJTBzdnqc=";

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
     * (with the request's developer payload) signed with the app's billing key, or, when signed
     * is false, with a signature that does not match it (a forged purchase).
     */
    public synchronized void setPurchase(String sku, boolean signed) {
        String data;
        try {
            data = new JSONObject().put("productId", sku).put("purchaseToken", "token-" + sku)
                    .put("developerPayload", mPayloads.get(sku)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mPurchases.put(sku, new String[]{data, sign(signed ? data : data + " ")});
    }

    /** The signature the Play store gives purchaseData: SHA1withRSA with the app's billing key, in Base64. */
    private static String sign(String purchaseData) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT))));
            signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets all buy requests and purchases. */
    public synchronized void reset() {
        mPayloads.clear();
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
