/*
 * Downloads data over HTTP with AndroidHttpClient. downloadText fetches a whole response body as a
 * string and can save it to a file, while downloadList resumes a list of file downloads by
 * appending ranged responses to each task's path. downloadList shares one client across all tasks
 * and resets the totalBytesRead field, seeding it with each task's existing offset, so the
 * progress passed to ProgressListener.onProgress counts bytes across the whole list. Cancellation
 * is polled through isCancelled2 before each task, before each request and after each 1 KB buffer
 * is read. Both paths turn status 450 into a MarketException carrying the server's JSON error
 * message, and turn network failures into MarketException messages.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.content.Context;
import android.net.http.AndroidHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jp.co.talrovo.vamarketlib.MarketException;
import jp.co.talrovo.vamarketlib.MarketUtils;

import lib.common.io.util.StreamUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader {
	private void log(String message) {
		MarketUtils.logError("[VAMarketDownloadCore3]", message);
	}
	/**
	 * Running byte count sent to the listener; downloadList resets it and seeds it with existing
	 * offsets, and downloadRange adds each chunk to it.
	 */
	private long totalBytesRead = 0;
	
	// 通常のダウンロード
	public String downloadText(Context context, String url, String userData, String path) throws MarketException {
		log("download text: " + url);
		// HTTPレスポンスを根こそぎ動的取得
		AndroidHttpClient client = null;
		FileOutputStream fos = null;
		
		// Each failure below is rethrown as a MarketException tagged [70000]; handlers go from
		// specific to general, since ConnectException extends SocketException and the network ones
		// all extend IOException, and Java rejects a subclass handler placed after its superclass.
		try {
			client = AndroidHttpClient.newInstance(MarketUtils.userAgent);
			HttpGet method = new HttpGet(url);
			HttpResponse response = client.execute(method);
			String text = null;
			// A 450 reply carries a JSON body shaped like {"error":{"message":...}}; that message
			// becomes the exception text, and a body that fails to parse lands in the
			// JSONException handler.
			if(response.getStatusLine().getStatusCode() == 450) {
				String contents = MarketUtils.readStream(response.getEntity().getContent());
				JSONObject json = new JSONObject(contents);
				JSONObject jsonError = json.getJSONObject("error");
				throw new MarketException(jsonError.getString("message"));
			}
			else if(response.getStatusLine().getStatusCode() != 200 &&
					response.getStatusLine().getStatusCode() != 206) {
				throw new MarketException("ダウンロードに失敗しました。(" + Integer.toString(response.getStatusLine().getStatusCode()) + ")");
			}
			else {
				text = MarketUtils.readStream(response.getEntity().getContent());
			}
			// With a null path the text is only returned; otherwise it is also written to that
			// file first.
			if(path != null) {
				MarketUtils.writeFile(path, text);
			}
			return text;
		}
		catch(JSONException e) {
			throw new MarketException("情報の解析に失敗しました。[70000]");
		}
		catch(FileNotFoundException e) {
			throw new MarketException("ファイルが見つかりませんでした。" + e.toString() + " [70000]");
		}
		catch(UnknownHostException e) {
			throw new MarketException("ホストが見つかりませんでした。" +
					"ネットワークが ON になっているかを確認して下さい。[70000]");
		}
		catch(ConnectTimeoutException e) {
			throw new MarketException("タイムアウトが発生しました。" +
					"ネットワークが ON になっているかを確認して下さい。[70000]");
		}
		catch(ConnectException e) {
			throw new MarketException("通信エラーが発生しました。" +
					"ネットワークが ON になっているかを確認して下さい。[70000]");
		}
		catch(SocketTimeoutException e) {
			throw new MarketException("タイムアウトが発生しました。" +
					"電波状態の良好なところで再度お試し下さい。[70000]");
		}
		catch(SocketException e) {
			throw new MarketException("ソケットエラーが発生しました。" +
					"電波状態が不安定な可能性があります。[70000]");
		}
		catch(IOException e) {
			throw new MarketException("IO エラーです。" + e.toString() + " [70000]");
		}
		finally {
			// Each call creates and closes its own client, so nothing is held between calls.
			if(client != null) {
				client.close();
			}
			if(fos != null) {
				StreamUtils.close(fos);
			}
		}
		
	}
	
	// 範囲ダウンロード処理
	private void downloadRange(Context context, String url, String userData, long length, long offset, String path, AndroidHttpClient client, ProgressListener listener) throws MarketException {
		log("download data: " + url);
		// HTTPレスポンスを根こそぎ動的取得
		FileOutputStream fos = null;
		try {
			// Data is appended, so the bytes already in the file must match offset for the result
			// to line up; if the parent directory can't be made, opening the stream fails with
			// FileNotFoundException.
			File file = new File(path);
			// ディレクトリが無ければ作成
			file.getParentFile().mkdirs();
			// 追記用の書き込みストリームを設定
			fos = new FileOutputStream(file, true);
			// Requests again from the current offset until length is reached, so a response that
			// ends early is followed by another ranged request; offset is a local copy and the
			// caller's DownloadTask is not updated.
			while(offset < length) {
				if(listener.isCancelled2()) {
					break;
				}
				int end = MarketUtils.maxFileSize;
				HttpGet method = new HttpGet(url);
				// HTTP byte-range form: with offset 4096 the header reads bytes=4096- followed by
				// end, so the server may answer 206 with only the rest.
				method.addHeader("Range", "bytes=" + String.valueOf(offset) + "-" + String.valueOf(end));
				// The client belongs to downloadList and is reused for every request; it is not
				// closed here.
				HttpResponse response = client.execute(method);
				// 450 エラーが発生した場合は MarketException
				if(response.getStatusLine().getStatusCode() == 450) {
					String contents = MarketUtils.readStream(response.getEntity().getContent());
					JSONObject json = new JSONObject(contents);
					JSONObject jsonError = json.getJSONObject("error");
					throw new MarketException(jsonError.getString("message"));
				}
				else if(response.getStatusLine().getStatusCode() != 200 &&
						response.getStatusLine().getStatusCode() != 206) {
					throw new MarketException("ダウンロードに失敗しました。(" + Integer.toString(response.getStatusLine().getStatusCode()) + ")");
				}
				else {
					// A 200 ignores the range and carries the whole file, so the file is written anew.
					if(response.getStatusLine().getStatusCode() == 200 && offset > 0) {
						fos.getChannel().truncate(0);
						// Example: a resume at offset 5000 that gets a 200 takes 5000 off the
						// running total before the full body is counted again.
						totalBytesRead -= offset;
						offset = 0;
					}
					InputStream input = response.getEntity().getContent();
					byte data[] = new byte[1024];
					int bytesRead = 0;
					// read returns -1 at end of stream, which ends the loop; a cancel breaks only
					// this loop, and the outer while then sees isCancelled2 and stops.
					for(bytesRead = input.read(data); bytesRead > 0;) {
						// キャンセルされるなら中断
						if(listener.isCancelled2()) {
							break;
						}
						// ファイルに書き込み
						fos.write(data, 0, bytesRead);
						// 読み込みして書き込み終わったら次のデータをとってきて続ける
						offset += bytesRead;
						totalBytesRead += bytesRead;
						// Reported after every buffer written, as the total across the whole list
						// rather than this file alone.
						listener.onProgress(userData, totalBytesRead);
						bytesRead = input.read(data);
					}
				}
			}
		}
		catch(JSONException e) {
			throw new MarketException("情報の解析に失敗しました。[70001]");
		}
		catch(FileNotFoundException e) {
			throw new MarketException("ファイルが見つかりませんでした。" + e.toString() + " [70001]");
		}
		catch(UnknownHostException e) {
			throw new MarketException("ホストが見つかりませんでした。" + 
					"ネットワークが ON になっているかを確認して下さい。[70001]");
		}
		catch(ConnectTimeoutException e) {
			throw new MarketException("タイムアウトが発生しました。" + 
					"ネットワークが ON になっているかを確認して下さい。[70001]");
		}
		catch(ConnectException e) {
			throw new MarketException("通信エラーが発生しました。" +
					"ネットワークが ON になっているかを確認して下さい。[70001]");
		}
		catch(SocketTimeoutException e) {
			throw new MarketException("タイムアウトが発生しました。" +
					"電波状態の良好なところで再度お試し下さい。[70001]");
		}
		catch(SocketException e) {
			throw new MarketException("ソケットエラーが発生しました。" +
					"電波状態が不安定な可能性があります。[70001]");
		}
		catch(IOException e) {
			throw new MarketException("IO エラーです。" + e.toString() + " [70001]");
		}
		finally {
			// Whatever was written so far stays in the file after a cancel or failure.
			if(fos != null) {
				StreamUtils.close(fos);
			}
		}
		
	}
	
	// ダウンロードリストのダウンロード
	public void downloadList(Context context, ArrayList<DownloadTask> list, ProgressListener listener) throws MarketException {
		// Reset first so a previous list's total doesn't carry over.
		totalBytesRead = 0;
		log("download data list: ");
		// クライアント作成
		AndroidHttpClient client = null;
		
		try {
			client = AndroidHttpClient.newInstance(MarketUtils.userAgent);
			// With tasks at offsets 1000 and 0, progress starts at 1000 instead of 0.
			for(DownloadTask task : list) {
				totalBytesRead += task.offset;
			}
			for(DownloadTask task : list) {
				if(listener.isCancelled2()) {
					break;
				}
				// 書き込むべきものがあるなら
				if(task.offset < task.length) {
					// task.name goes in as userData; a MarketException from one task skips the
					// rest of the list and propagates once the client is closed.
					downloadRange(context, task.url, task.name, task.length, task.offset, task.path, client, listener);
				}
			}
		}
		finally {
			// クライアント閉じる
			if(client != null) {
				client.close();
			}
		}
	}
	
	// エラーが発生しても呼び出し元への通知をしないダウンロード
	public String tryDownloadText(Context context, String url, String userData, String path) {
		String text = null;
		// Any failure downloadText reports comes back as null instead of an exception.
		try {
			text = downloadText(context, url, userData, path);
		}
		catch(MarketException e) {
			text = null;
		}
		return text;
	}
}
