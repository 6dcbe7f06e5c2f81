/*
 * Stand-in for the store's in-app billing interface (the AIDL interface an app binds to with the
 * action com.android.vending.billing.InAppBillingService.BIND): only the call the app makes,
 * getPurchases, with an in-process Stub. The service behind it is standin.BillingStoreService.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	/**
	 * Items of the type owned by the user of packageName: RESPONSE_CODE (0 = ok),
	 * INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST (JSON per item) and
	 * INAPP_DATA_SIGNATURE_LIST (Base64 signature of each data string).
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/** Binder side of the interface, usable in the same process only. */
	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The interface behind the binder, or null for no binder or another kind of binder. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A binder from another process gives null here, unlike generated AIDL code, which
			// wraps it in a proxy.
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
