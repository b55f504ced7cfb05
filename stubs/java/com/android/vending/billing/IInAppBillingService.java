// Billing stand-in: the Play Store's in-app billing service interface (version 3), which is not on
// this machine. Only the calls the app's IabHelper makes.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub {
        /**
         * The host binds no Play Store here: whatever binder it hands over, the calls go to the
         * in-process stand-in.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return BillingStandIn.getInstance();
        }
    }
}
