package jp.co.talrovo.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import jp.co.talrovo.vamarketlib.MarketUtils;
import jp.co.talrovo.vamarketlib.callback.LifecycleHooks;
import jp.co.talrovo.vamarketlib.purchase.PurchasePrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the store's billing service which items the user owns and records each purchase whose
 * signature the app's public key verifies with PurchasePrefs. A purchase that does not verify is
 * never recorded.
 */
public class BillingHelper extends LifecycleHooks {
	
	private Context context = null;
	private int requestCode = 0;
	private String publicKey = null;
	private boolean bound = false;
	/**
	 * Callbacks run on the main thread. A null context means onStart has already let the binding
	 * go, so nothing is restored.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
			if(service != null && context != null) {
				restorePurchases(service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	private void log(String message) {
		MarketUtils.logError("[BillingHelper]", message);
	}

	/**
	 * Binds the store's billing service; when it connects, the owned items are read and the
	 * verified ones recorded. Without the store nothing happens.
	 */
	@Override
	public void onNotify(Context context, int requestCode, String publicKey) {
		// unbindService must be called on the same context that bound, so that context is kept.
		this.context = context.getApplicationContext();
		this.requestCode = requestCode;
		this.publicKey = publicKey;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Recorded so that onStart unbinds only a connection that was really made.
		bound = this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if(!bound) {
			log("billing service not available");
		}
	}

	/**
	 * A purchase that comes back from the store's purchase screen with the request code of
	 * onNotify.
	 */
	@Override
	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
		if(requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		// In this billing API, 0 means OK. A missing extra also reads as 0 here.
		if(data.getIntExtra("RESPONSE_CODE", 0) != 0) {
			return;
		}
		recordPurchase(context, data.getStringExtra("INAPP_PURCHASE_DATA"),
				data.getStringExtra("INAPP_DATA_SIGNATURE"));
	}

	/**
	 * Lets the connection to the billing service go.
	 */
	@Override
	public void onStart(Context context) {
		// Clearing context also makes a late onServiceConnected skip the restore.
		if(bound) {
			bound = false;
			this.context.unbindService(connection);
		}
		this.context = null;
	}

	private void restorePurchases(IInAppBillingService service) {
		try {
			// Billing API version 3, in-app items; a null continuation token asks for the first
			// page.
			Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
			// A missing response code reads as -1 and counts as a failure.
			if(owned == null || owned.getInt("RESPONSE_CODE", -1) != 0) {
				return;
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if(dataList == null || signatureList == null) {
				return;
			}
			// Data and signature are paired by index. Entries beyond the shorter list are ignored.
			for(int i = 0; i < dataList.size() && i < signatureList.size(); i++) {
				recordPurchase(context, dataList.get(i), signatureList.get(i));
			}
		}
		catch(RemoteException e) {
			log(e.toString());
		}
	}

	/** Records the purchase's item when its signature verifies. */
	private void recordPurchase(Context context, String purchaseData, String signature) {
		// Verification comes before any parsing, so unverified data never reaches PurchasePrefs.
		if(purchaseData == null || signature == null || !verify(publicKey, purchaseData, signature)) {
			log("purchase not verified");
			return;
		}
		try {
			String productId = new JSONObject(purchaseData).getString("productId");
			PurchasePrefs.savePurchase(context, productId);
		}
		catch(JSONException e) {
			log(e.toString());
		}
		catch(NoSuchAlgorithmException e) {
			log(e.toString());
		}
	}

	/**
	 * True only when the Base64 signature is a SHA1withRSA signature of the data by the holder of
	 * the Base64 X.509 public key. A key or signature that cannot be read gives false.
	 */
	private static boolean verify(String base64PublicKey, String data, String signature) {
		// With no key set, nothing verifies and nothing is recorded.
		if(base64PublicKey == null) {
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch(Exception e) {
			return false;
		}
	}

}
