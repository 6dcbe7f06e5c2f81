package jp.co.talrovo.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import jp.co.talrovo.vamarketlib.purchase.PurchasePrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BillingStoreService;

/** The signature check: only purchases signed for the given key are recorded. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
	private Application app;
	private KeyPair keys;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		BillingStoreService store = Robolectric.setupService(BillingStoreService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingStoreService.bindIntent(),
				new ComponentName("com.android.vending", BillingStoreService.class.getName()), store.onBind(null));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	@After
	public void tearDown() {
		BillingStoreService.clearOwnedItems();
	}

	private static String sign(PrivateKey key, String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	private static String purchase(String productId) {
		return "{\"orderId\":\"o-" + productId + "\",\"productId\":\"" + productId + "\",\"purchaseState\":0}";
	}

	private boolean recorded(String productId) throws Exception {
		return app.getSharedPreferences("VAMarketPref", 0).contains(PurchasePrefs.purchaseKey(app, productId));
	}

	private String publicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	@Test
	public void recordsOnlyPurchasesWhoseSignatureVerifies() throws Exception {
		KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		BillingStoreService.addOwnedItem("good", purchase("good"), sign(keys.getPrivate(), purchase("good")));
		BillingStoreService.addOwnedItem("forged", purchase("forged"), sign(other.getPrivate(), purchase("forged")));
		BillingStoreService.addOwnedItem("altered", purchase("altered"),
				sign(keys.getPrivate(), purchase("altered").replace("altered", "other")));

		BillingHelper helper = new BillingHelper();
		helper.onNotify(app, 7, publicKey());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(recorded("good"));
		assertFalse(recorded("forged"));
		assertFalse(recorded("altered"));
		assertFalse(recorded("other"));
		helper.onStart(app);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		// a purchase coming back from the store's screen, under the request code of onNotify only
		String bought = purchase("bought");
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", bought)
				.putExtra("INAPP_DATA_SIGNATURE", sign(keys.getPrivate(), bought));
		helper = new BillingHelper();
		helper.onNotify(app, 7, publicKey());
		helper.onActivityResult(app, 8, Activity.RESULT_OK, result);
		assertFalse(recorded("bought"));
		helper.onActivityResult(app, 7, Activity.RESULT_OK, result);
		assertTrue(recorded("bought"));
	}
}
