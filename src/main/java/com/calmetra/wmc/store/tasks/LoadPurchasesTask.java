/*
 * Restores in-app purchases: execute checks network connectivity and IAB readiness, queries the
 * inventory, and hands every purchase found to the callback along with the task id. Each failure
 * path calls onLoadPurchasesFailed instead and stops. Equality depends only on the class, so the
 * executor treats any two instances as the same task.
 */
package com.calmetra.wmc.store.tasks;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.store.vending.utils.IabException;
import com.calmetra.wmc.store.vending.utils.Inventory;
import com.calmetra.wmc.store.vending.utils.Purchase;
import com.calmetra.wmc.store.vending.utils.StoreIabHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for restoring Google Play Store purchases.
 */
public class LoadPurchasesTask extends BasePackageTask {

    private ILoadPurchasesTaskCallback mCallback;

    public LoadPurchasesTask(ILoadPurchasesTaskCallback aCallback) {
        this.mCallback = aCallback;
    }

    @Override
    public Type getType() {
        return Type.LOAD_PURCHASES;
    }

    @Override
    public void execute() {
        // verify whether Internet is connected
        if (!PlatformService.isIPNetworkConnected()) {
            // With no network, fail at once without a log entry, unlike the other failure paths.
            mCallback.onLoadPurchasesFailed(getId());
        } else {
            // Check if the IAB components are ready
            if (!StoreIabHelper.isReady()) {
                ReportManagerAPI.error("LoadPurchasesTask", "IAB components are not ready yet. Discarding package");
                mCallback.onLoadPurchasesFailed(getId());
                // Returning keeps a failed readiness check from going on to query the inventory.
                return;
            }

            Inventory inv;
            // The empty list names no items; only getAllPurchases is read from the result.
            try {
                // Execute the query
                inv = StoreIabHelper.getInstance().queryInventory(true, new ArrayList<String>());
            } catch (IabException aE) {
                ReportManagerAPI.error("LoadPurchasesTask", "restorePurchases. Failed obtaining the list of purchases: " + aE.getLocalizedMessage());
                mCallback.onLoadPurchasesFailed(getId());
                // Returning here also leaves inv definitely assigned for the code below.
                return;
            }

            // Return the list of purchases to the caller to handle them
            List<Purchase> purchases = inv.getAllPurchases();
            ReportManagerAPI.debug("LoadPurchasesTask", "restorePurchases. Number of purchases obtained: " + purchases.size());
            mCallback.onLoadPurchasesFinished(getId(), purchases);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash comes from the class alone, which matches equals below: all instances share one
        // hash.
        result = prime * result + getClass().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Any two LoadPurchasesTask instances are equal, so StoreTaskExecutor.execute drops an
        // equal task still waiting in its queue and queues the new one.
        return true;
    }

    public interface ILoadPurchasesTaskCallback {
        void onLoadPurchasesFinished(int id, List<Purchase> purchaseList);

        void onLoadPurchasesFailed(int id);
    }

}
