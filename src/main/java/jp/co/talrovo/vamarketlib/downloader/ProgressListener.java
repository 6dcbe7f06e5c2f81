/*
 * Callback that FileDownloader polls for cancellation and notifies with running byte totals.
 */
package jp.co.talrovo.vamarketlib.downloader;

public interface ProgressListener {
	// ダウンロードの進捗が登録されている場合はこのメソッドが発火する
	public abstract void onProgress(String userData, long currentLength);
	// キャンセルされているかどうかを判定する
	public abstract boolean isCancelled2();
}
