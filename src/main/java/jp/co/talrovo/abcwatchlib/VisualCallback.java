/*
 * Turns each result of a news image download into one NewsVisualCache.onVisualLoaded call, passing
 * the bytes only on success and null otherwise, so the busy visual loader slot is freed in every
 * outcome.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.Activity;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import jp.co.talrovo.vamarketlib.MarketUtils;

class VisualCallback implements ImageLoadListener {

    private final Activity activity;

    VisualCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ByteArrayInputStream bais, String url, long itemId,
            long timeStamp) {

        NewsVisualCache.onVisualLoaded(activity, bais, url, itemId, timeStamp, "OK");
    }

    @Override
    public void onCancel(String url, long itemId, long timeStamp) {

        if (MarketUtils.debug) {
            // nop
        }

        NewsVisualCache.onVisualLoaded(activity, null, url, itemId, timeStamp, "Cancel");
    }

    @Override
    public void onError(String message, String url, long itemId,
            long timeStamp) {

        // The message appears both in the toast and in the status string that onVisualLoaded logs.
        Toast.makeText(activity, "画像の取得に失敗しました。" + message, Toast.LENGTH_LONG).show();
        NewsVisualCache.onVisualLoaded(activity, null, url, itemId, timeStamp, "Error " + message);
    }
}
