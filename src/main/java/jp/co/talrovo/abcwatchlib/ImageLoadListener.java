package jp.co.talrovo.abcwatchlib;

import java.io.ByteArrayInputStream;

/**
 * ResourceLoaderの結果を受け取る。どれか1つが1度だけ、UIスレッドで呼ばれる。
 * url, itemId, timeStampはloadに渡された値のまま返る。
 */
public interface ImageLoadListener {

	/**
	 * 受信したデータ全体。先頭に位置している。
	 */
	void onSuccess(ByteArrayInputStream bais, String url, long itemId, long timeStamp);

	/**
	 * cancelで中断された。
	 */
	void onCancel(String url, long itemId, long timeStamp);

	/**
	 * HTTPのエラー応答か通信の失敗。messageはその内容。
	 */
	void onError(String message, String url, long itemId, long timeStamp);
}
