/*
 * Fetches one URL with a single HTTP GET on a background thread and hands the body, an error text
 * or a cancel notice to an ImageLoadListener on the UI thread. load stores the request fields and
 * calls execute. doInBackground fills the body or errorMessage. Exactly one of onPostExecute or
 * onCancelled then reads those same fields to pick the listener method. Because AsyncTask runs
 * execute only once per instance, each loader serves a single request.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * URLの内容を1回GETで読み込み、結果をImageLoadListenerへUIスレッドで返す。
 * 1つのローダーで読み込むのは1回だけ。
 */
public class ResourceLoader extends AsyncTask<Void, Void, byte[]> {

	/**
	 * Set by load before execute, so the background and UI-thread callbacks read them after that
	 * point.
	 */
	private String url;
	private String name;
	private long itemId;
	private long timeStamp;
	private ImageLoadListener listener;
	/**
	 * 失敗した時の内容。nullなら成功。
	 */
	private String errorMessage = null;

	/**
	 * 読み込みを開始する。結果はlistenerのどれか1つに届き、cancel(true)で中断するとonCancelになる。
	 * @param activity  結果を受け取る画面。
	 * @param sync  呼び出し元は常にfalse（非同期）。
	 * @param url  読み込むURL。
	 * @param name  ログ用の名前。
	 * @param itemId  結果にそのまま返す値。
	 * @param timeStamp  結果にそのまま返す値。
	 * @param listener  結果の受け取り先。
	 */
	public void load(Activity activity, boolean sync, String url, String name,
			long itemId, long timeStamp, ImageLoadListener listener) {
		this.url = url;
		this.name = name;
		this.itemId = itemId;
		this.timeStamp = timeStamp;
		this.listener = listener;

		AppUtils.logMessage("[ResourceLoader]", name + " : " + url);
		// A second load on the same loader makes execute throw IllegalStateException, since an
		// AsyncTask runs only once.
		execute();
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			// A malformed URL throws MalformedURLException, which is an IOException and ends up in
			// the catch below.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// getResponseCode sends the request. Any status other than 200 fails, so a 404 gives
			// errorMessage "(HTTP 404)" and a null result.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				errorMessage = String.format(Locale.JAPANESE, "(HTTP %d)", status);
				return null;
			}
			input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The loop ends at end of stream or as soon as cancel has been requested. A cancelled
			// task's partial bytes go nowhere, because onCancelled runs instead of onPostExecute.
			while ((count = input.read(buffer)) > 0 && !isCancelled()) {
				output.write(buffer, 0, count);
			}
			return output.toByteArray();
		} catch (IOException e) {
			// A connect or read failure is reported through the listener rather than thrown.
			errorMessage = "(" + e.toString() + ")";
			return null;
		} finally {
			// Closing happens whatever the outcome. A close error is only logged and does not
			// change the result already chosen.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					AppUtils.logMessage("[ResourceLoader]", name + " close error " + e.toString());
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(byte[] result) {
		// The branch is chosen by errorMessage, not by result. On success result is non-null,
		// since the success path returns a byte array.
		if (errorMessage != null) {
			AppUtils.logMessage("[ResourceLoader]", name + " error " + errorMessage);
			listener.onError(errorMessage, url, itemId, timeStamp);
		} else {
			listener.onSuccess(new ByteArrayInputStream(result), url, itemId, timeStamp);
		}
	}

	@Override
	protected void onCancelled() {
		AppUtils.logMessage("[ResourceLoader]", name + " cancel");
		// AsyncTask calls this on the UI thread after cancel, in place of onPostExecute.
		listener.onCancel(url, itemId, timeStamp);
	}
}
