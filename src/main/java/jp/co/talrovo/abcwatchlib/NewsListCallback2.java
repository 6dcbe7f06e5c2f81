package jp.co.talrovo.abcwatchlib;

import android.app.Activity;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import jp.co.talrovo.vamarketlib.MarketUtils;

/**
 * Result handler for the news list request; every outcome ends in onNewsLoadFinished so the loader
 * slot is always freed.
 */
class NewsListCallback2 implements ImageLoadListener {

	private final Activity activity;
	private final boolean useSavedState;

	NewsListCallback2(Activity activity, boolean useSavedState) {

		this.activity = activity;
		this.useSavedState = useSavedState;
	}

	@Override
	public void onSuccess(ByteArrayInputStream bais, String url, long itemId,
			long timeStamp) {

		// 受信したNewsListを解析する
		NewsVisualCache.parseNewsList(activity, bais, useSavedState);

		// キャンセル時と同様の挙動
		NewsVisualCache.onNewsLoadFinished(activity);
	}

	@Override
	public void onCancel(String url, long itemId, long timeStamp) {

		if (MarketUtils.debug) {
			// nop
		}

		// コールバック受信
		NewsVisualCache.onNewsLoadFinished(activity);
	}

	@Override
	public void onError(String message, String url, long itemId,
			long timeStamp) {

		Toast.makeText(activity, "ニュースの取得に失敗しました。" + message,
				Toast.LENGTH_LONG).show();

		// エラー時も同様の挙動
		NewsVisualCache.onNewsLoadFinished(activity);
	}
}
