/*
 * Derives two device-bound preference keys for a product and records a purchase by storing one key
 * under the other in a private SharedPreferences file.
 */
package jp.co.talrovo.vamarketlib.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;

import jp.co.talrovo.vamarketlib.MarketUtils;

public class PurchasePrefs {
	
	public static String purchaseKey(Context context, String productId) throws NoSuchAlgorithmException {
		// The key is "purchase" followed by sha256Of(productId plus the device hash), so the same
		// product gives a different key whenever getDeviceHash differs.
		return "purchase" + MarketUtils.sha256Of(productId + MarketUtils.getDeviceHash(context));
	}
	
	public static String purchaseVersionKey(Context context, String productId) throws NoSuchAlgorithmException {
		// Appending "v" before hashing makes this key differ from purchaseKey for the same product
		// and device.
		return "purchase" + MarketUtils.sha256Of(productId + MarketUtils.getDeviceHash(context) + "v");
	}

	public static void savePurchase(Context context, String productId) throws NoSuchAlgorithmException {
		// commit writes the change before returning.
		SharedPreferences sp = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The stored value is the version key, which can be recomputed from the same productId and
		// context.
		editor.putString(PurchasePrefs.purchaseKey(context, productId), 
				PurchasePrefs.purchaseVersionKey(context, productId));
		editor.commit();
	}

}
