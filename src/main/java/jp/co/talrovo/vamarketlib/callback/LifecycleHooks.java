/*
 * Base class whose start, activity-result and notify hooks all do nothing; subclasses override
 * only the hooks they need.
 */
package jp.co.talrovo.vamarketlib.callback;

import android.content.Context;
import android.content.Intent;

public class LifecycleHooks {
	
	public void onStart(Context context) {}
	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {}
	public void onNotify(Context context, int serviceId, String productId) {}

}
