/*
 * Stand-in for the store's billing service (the store app's side of IInAppBillingService). A plain
 * store: the user owns nothing, so every query answers with empty lists. It makes no keys and signs
 * nothing; only a test's own call to addOwnedItem gives it an owned item.
 */
package standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Ignores all four arguments; unlike the Play store, which filters by package and type, every call
 * gets every owned item.
 */
public class BillingStoreService extends Service {
	private static final ArrayList<String> items = new ArrayList<>();
	private static final ArrayList<String> data = new ArrayList<>();
	private static final ArrayList<String> signatures = new ArrayList<>();

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			synchronized (items) {
				result.putInt("RESPONSE_CODE", 0);
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(items));
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(data));
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
			}
			return result;
		}
	};

	/** The intent an app binds the store's billing service with. */
	public static Intent bindIntent() {
		return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	}

	/** For a test only: the user owns productId, with the purchase data and signature given. */
	public static void addOwnedItem(String productId, String purchaseData, String signature) {
		synchronized (items) {
			items.add(productId);
			data.add(purchaseData);
			signatures.add(signature);
		}
	}

	/** For a test only: the user owns nothing again. */
	public static void clearOwnedItems() {
		synchronized (items) {
			items.clear();
			data.clear();
			signatures.clear();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
