/*
 * Stand-in for the cloud push delivery service the backend sends its pushes through: it gives
 * this device a registration token and delivers a push to the app as the broadcast intent the
 * push receiver listens for (action NCMBPush.ACTION_RECEIVE, the payload in NCMBPush.EXTRA_DATA).
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calralix.cloud.mb.NCMBPush;

import java.util.UUID;

public class PushService {
	/** This device's token: made once, then kept on the device. */
	public static String register(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("standin.push", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			// The token is a random UUID, not one issued by a push service.
			token = UUID.randomUUID().toString();
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}

	/** Delivers the push (its id at the backend, title, message and JSON payload) to this app. */
	public static void deliver(Context context, String pushId, String title, String message, String data) {
		Intent intent = new Intent(NCMBPush.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(NCMBPush.EXTRA_PUSH_ID, pushId);
		intent.putExtra(NCMBPush.EXTRA_TITLE, title);
		intent.putExtra(NCMBPush.EXTRA_MESSAGE, message);
		intent.putExtra(NCMBPush.EXTRA_DATA, data);
		context.sendBroadcast(intent);
	}
}
