/*
 * Stand-in for the backend SDK's NCMBInstallation (com.calralix.cloud.mb): this device's
 * registration for push at the service (device token from the push service, saved as an
 * installation). Written from the callers in this project.
 */
package com.calralix.cloud.mb;

import android.content.Context;
import android.os.AsyncTask;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import standin.PushService;

/**
 * 端末情報（プッシュ通知の配信先）。
 */
public class NCMBInstallation {
    private static final String TAG = "com.calralix.cloud.mb.NCMBInstallation";
    private static final String PREFS = "com.calralix.cloud.mb.installation";

    private String objectId;
    private String deviceToken;

    String getBaseUrl() {
        return NCMB.baseUrl + "/installations";
    }

    static SharedPreferences prefs() {
        return NCMB.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** この端末の登録情報（保存済みのobjectIdとデバイストークン）を返します。 */
    public static NCMBInstallation getCurrentInstallation() {
        NCMBInstallation installation = new NCMBInstallation();
        installation.objectId = prefs().getString("objectId", null);
        installation.deviceToken = prefs().getString("deviceToken", null);
        return installation;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * Takes this device's token from the push service and saves the installation in the
     * background: created (POST) the first time, updated (PUT) after. The objectId the service
     * gives is kept; a failure is only logged, so a start without the service goes on. It runs on
     * the thread pool, so an unreachable service holds up no other background task.
     */
    public void registerInBackground() {
        deviceToken = PushService.register(NCMB.applicationContext);
        prefs().edit().putString("deviceToken", deviceToken).commit();
        JSONObject content = new JSONObject();
        try {
            content.put("deviceType", "android");
            content.put("deviceToken", deviceToken);
            content.put("applicationName", NCMB.applicationContext.getPackageName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        CommonConnection connection = objectId == null
                ? new CommonConnection(getBaseUrl(), CommonConstant.ConnectType.POST, null, content)
                : new CommonConnection(getBaseUrl() + "/" + objectId, CommonConstant.ConnectType.PUT, null, content);
        new CommonConnectionTask(connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] data, NCMBException e, CommonConnectionTask task) {
                if (e != null) {
                    NCMB.logE(TAG, "installation not saved: " + e.getCode(), e);
                    return;
                }
                try {
                    String id = new JSONObject(result).optString("objectId", objectId);
                    objectId = id;
                    prefs().edit().putString("objectId", id).commit();
                } catch (JSONException err) {
                    NCMB.logE(TAG, "installation answer unreadable", err);
                }
            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
