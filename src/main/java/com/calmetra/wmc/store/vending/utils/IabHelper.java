/*
 * Wraps the version 3 in-app billing service for in-app products. startSetup binds the service and
 * sets mSetupDone only once billing is supported, and the other operations check that flag first.
 * A purchase starts in launchPurchaseFlow, which stores a request code and listener, and ends in
 * handleActivityResult, which the activity must call so the listener is told and cleared.
 * Inventory queries page through owned purchases, keep only those whose signature verifies against
 * the constructor's key, and can also fetch product details. queryInventoryAsync runs that query
 * on a new thread and reports on the main looper.
 */
package com.calmetra.wmc.store.vending.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.dortatra.wcl.ReportManagerAPI;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the in-app billing service (version 3): setup, inventory (purchases and product
 * details) and the purchase flow. Every purchase is checked against the application's public key;
 * a purchase whose signature does not verify is left out.
 */
public class IabHelper {

    /**
     * Response codes the billing service itself returns; getResponseDesc describes service codes 0
     * to 8.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Codes made by this helper sit at or below this base, away from the service's range, so one
     * int in IabResult can carry either kind; getResponseDesc indexes its table by this base minus
     * the code.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Item type sent with every service call, so setup checks, purchases and queries all concern
     * in-app products only.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final String TAG = "IabHelper";

    private boolean mDebugLog = false;
    /**
     * Becomes true only when the connected service reports billing support; until then
     * checkSetupDone throws for every operation, and once it is true startSetup throws.
     */
    private boolean mSetupDone = false;
    /**
     * Lets only one queryInventoryAsync run at a time; it is set on the calling thread and cleared
     * on the main thread just before the listener runs.
     */
    private boolean mAsyncInProgress = false;

    private Context mContext;
    /**
     * Binder proxy, set when the service connects and set to null when it disconnects.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private String mSignatureBase64;

    /**
     * Request code of the purchase flow in progress, stored by launchPurchaseFlow and matched by
     * handleActivityResult.
     */
    private int mRequestCode;
    /**
     * Listener of the pending purchase; it is cleared before being called, so each purchase result
     * is delivered once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param ctx            the context
     * @param base64PublicKey the application's public key, base64 encoded, that signs purchases
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept rather than the one passed in, so the helper holds no
        // reference to an activity that may be destroyed.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Called when setup is complete.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Called when a purchase flow ends.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Called when an inventory query ends.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Binds the billing service and checks that it supports in-app products. The listener is told
     * the outcome on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup runs once per helper; a failed setup leaves mSetupDone false, so it may be tried
        // again.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                // Service connection callbacks arrive on the main thread, so the setup listener is
                // called there.
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                int response;
                try {
                    // Asks whether API version 3 supports in-app items for this package; a
                    // RemoteException becomes IABHELPER_REMOTE_EXCEPTION, so the listener gets a
                    // failure instead of a crash.
                    response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    if (listener != null) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    }
                    return;
                }
                // Set before the listener runs, so the listener may start a query or a purchase at
                // once.
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If the bind cannot be made, the listener hears BILLING_UNAVAILABLE at once; with a null
        // listener the failure goes unreported.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) && listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Starts buying an item. The listener is told the outcome; on this service an unpaid request
     * ends at once with the service's answer.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            // extraData is passed as the developer payload, which Purchase later reads from the
            // purchase data.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without a response code counts as OK; see getResponseCodeFromBundle.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
                if (listener != null) {
                    listener.onIabPurchaseFinished(result, null);
                }
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are stored only once a buy intent exists, so
            // handleActivityResult claims results only for a flow that was actually launched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The purchase screen runs over act. Its result reaches act's onActivityResult, which
            // must pass it to handleActivityResult before the listener hears anything.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            if (listener != null) {
                listener.onIabPurchaseFinished(result, null);
            }
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
            if (listener != null) {
                listener.onIabPurchaseFinished(result, null);
            }
        }
    }

    /**
     * Handles the result of the purchase flow's activity. Returns true if it was ours.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no purchase is waiting, are left to
        // the caller; mRequestCode starts at 0.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a repeated or late result with the same code returns
        // false instead of notifying twice.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // With no extras the response code counts as OK, so the activity result and the purchase
        // data decide the outcome.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Success needs both RESULT_OK from the activity and an OK response code. For example,
        // RESULT_OK with response 7 falls to the next branch, and the listener gets code 7.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // The purchase is parsed before verification, so a failed check still hands the
                // listener the purchase along with IABHELPER_VERIFICATION_FAILED; listeners must
                // test the result code, not only whether the purchase is non-null.
                Purchase purchase = new Purchase(purchaseData);
                if (!verifyPurchase(purchaseData, dataSignature)) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                            "Signature verification failed for sku " + purchase.getSku()), purchase);
                    return true;
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        // Every path after the request code matched returns true, because the result belonged to
        // this helper.
        return true;
    }

    /**
     * Queries the purchases and, if asked, the details of the given products. Blocks: call it off
     * the main thread.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Blocks on one or more binder calls. Owned purchases are read first because the details
        // query also asks about their SKUs.
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            int r = queryPurchases(inv);
            if (r != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(r, "Error refreshing inventory (querying owned items).");
            }
            // When querySkuDetails is false, moreSkus is ignored and the inventory holds purchases
            // only.
            if (querySkuDetails) {
                r = querySkuDetails(inv, moreSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(r, "Error refreshing inventory (querying prices of items).");
                }
            }
            return inv;
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    /**
     * Queries the purchases in the background; the listener is told on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // The check and the set both happen on the calling thread; a second call made before the
        // first listener runs throws IllegalStateException.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation because another async operation is in progress.");
        }
        mAsyncInProgress = true;
        // Handler on the main looper, so the result arrives on the main thread whichever thread
        // called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // Only purchases are fetched here; product details are not queried.
                    inv = queryInventory(false, null);
                } catch (IabException ex) {
                    // On failure the listener gets the exception's result and a null inventory.
                    result = ex.getResult();
                }
                final IabResult resultF = result;
                final Inventory invF = inv;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the listener runs, so the listener itself may start the
                        // next async query.
                        mAsyncInProgress = false;
                        if (listener != null) {
                            listener.onQueryInventoryFinished(resultF, invF);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns a human-readable description for the given response code.
     */
    public static String getResponseDesc(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");
        // Helper codes are looked up by their distance from the base. For example, -1003 gives
        // index 3, "-1003:Purchase signature verification failed", while -1009 gives index 9, past
        // the table's end, so "-1009:Unknown IAB Helper Error".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelperMsgs.length) {
                return iabhelperMsgs[index];
            }
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iabMsgs.length) {
            return code + ":Unknown";
        }
        return iabMsgs[code];
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            ReportManagerAPI.error(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private int getResponseCodeFromBundle(Bundle b) {
        // A missing RESPONSE_CODE reads as OK. An Integer or a Long is accepted, with the Long
        // narrowed to int; any other type throws an unchecked IllegalStateException that the
        // callers do not catch.
        Object o = b.get("RESPONSE_CODE");
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return (int) ((Long) o).longValue();
        }
        throw new IllegalStateException("Unexpected type for bundle response code: " + o.getClass().getName());
    }

    private int getResponseCodeFromIntent(Intent i) {
        Bundle extras = i.getExtras();
        return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
    }

    private int queryPurchases(Inventory inv) throws JSONException, RemoteException {
        // Owned purchases arrive in pages. Each call passes the previous page's continuation
        // token, starting with null, and the loop ends when a reply has no token or an empty one.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A failed page stops the loop; purchases from earlier pages stay in inv, but
                // queryInventory then throws, so the caller never receives that inventory.
                return response;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists are required; the i-th signature belongs to the i-th purchase data.
            if (purchaseDataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // A JSON error while parsing any entry aborts the whole query, and queryInventory
                // reports it as IABHELPER_BAD_RESPONSE.
                Purchase purchase = new Purchase(purchaseData);
                if (verifyPurchase(purchaseData, signatureList.get(i))) {
                    // A purchase with a valid signature but no token is still added; it is only
                    // logged.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        ReportManagerAPI.warn(TAG, "BUG: empty/null token! Purchase data: " + purchaseData);
                    }
                    // Inventory keys purchases by SKU, so a later purchase of the same SKU
                    // replaces an earlier one.
                    inv.addPurchase(purchase);
                } else {
                    // Unverified purchases are logged and left out; they do not fail the query.
                    ReportManagerAPI.warn(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
                }
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // SKUs of owned purchases come first, then any extra ones not already listed. For example,
        // owned [a] plus moreSkus [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase purchase : inv.getAllPurchases()) {
            skuList.add(purchase.getSku());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With nothing to ask about, this returns OK without a service call and adds no details.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        // A reply without DETAILS_LIST counts as a failure even when its code says OK; in that
        // case IABHELPER_BAD_RESPONSE is returned.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            int response = getResponseCodeFromBundle(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
            // Details are keyed by SKU in the inventory; a malformed entry throws JSONException,
            // which queryInventory maps to IABHELPER_BAD_RESPONSE.
            inv.addSkuDetails(new SkuDetails(thisResponse));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Checks the purchase data's SHA1withRSA signature against the application's public key. With
     * no key, or no signature, nothing verifies.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // Empty purchase data also fails here, and each of these cases is reported as an error.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            ReportManagerAPI.error(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key is decoded from its base64 X.509 form on every call. A malformed key, bad
            // base64 in the signature or any crypto error lands in the catch and counts as
            // unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            ReportManagerAPI.debug(TAG, msg);
        }
    }
}
