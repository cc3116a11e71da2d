// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService.aidl):
// the calls the app makes. b(...) is "is billing supported" (0 = OK).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int b(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A binder that is a billing service itself, else (null or unknown binder) the store stand-in. */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) return (IInAppBillingService) binder;
            // Unlike this stub, AIDL-generated asInterface gives null for a null binder and a
            // proxy for other binders.
            return StoreBillingStandIn.getInstance();
        }
    }
}
