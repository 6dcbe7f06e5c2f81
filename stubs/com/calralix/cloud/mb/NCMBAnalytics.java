/*
 * Stand-in for the backend SDK's NCMBAnalytics (com.calralix.cloud.mb): counts the opening of a
 * push at the service. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュ通知の開封状況の送信。
 */
public class NCMBAnalytics {
    private static final String TAG = "com.calralix.cloud.mb.NCMBAnalytics";

    /**
     * プッシュ通知から起動されたことを送信します（開封数に数えられます）。
     * Reads the push's id from the intent (nothing is sent without one) and posts the opening to
     * push/&lt;id&gt;/openNumber in the background; a failure is only logged.
     *
     * @param intent 起動したインテント
     */
    public static void trackAppOpened(Intent intent) {
        String pushId = intent.getStringExtra(NCMBPush.EXTRA_PUSH_ID);
        if (pushId == null) {
            return;
        }
        JSONObject content = new JSONObject();
        try {
            content.put("deviceType", "android");
            content.put("deviceToken", NCMBInstallation.getCurrentInstallation().getDeviceToken());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String url = new NCMBPush().getBaseUrl() + "/" + pushId + "/openNumber";
        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.POST, null, content);
        new CommonConnectionTask(connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] data, NCMBException e, CommonConnectionTask task) {
                if (e != null) {
                    NCMB.logE(TAG, "push open not counted: " + e.getCode(), e);
                }
            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
