/*
 * Checks a version server for a newer build, then downloads and installs its package. startCheck
 * runs CheckTask, whose background call to isUpdateAvailable reads the installed versionCode,
 * POSTs device and app identity to versionUrl, and stores the latest versionCode, package URL and
 * description. Listeners learn results through the notifier. startDownload then runs DownloadTask
 * to fill apkFile, and installApk hands that file to the package installer. The task classes read
 * and write the package-private fields.
 */
package jp.co.talrovo.updater;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.talrovo.vamarketlib.MarketUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class KineticUpdater {
	/**
	 * Static, so it switches logging for every instance.
	 */
	public static boolean debugEnabled = false;
	
	public String description;
	private int currentVersionCode;
	private int latestVersionCode;
	private Object listener;
	Activity activity;
	String apkUrl;
	File apkFile;
	ListenerDispatcher notifier;
	private DownloadTask downloadTask = null;
	private CheckTask checkTask = null;
	private String versionUrl;
	private String gameId;

	/**
	 * The listener must implement UpdateListener or the cast throws ClassCastException; it is the
	 * only listener registered.
	 */
	public KineticUpdater(Activity activity, Object listener, String versionUrl, final String gameId) {
		this.activity = activity;
		this.versionUrl = versionUrl;
		this.listener = listener;
		this.gameId = gameId;
		notifier = new ListenerDispatcher();
		notifier.addListener((UpdateListener)this.listener);
	}

	/**
	 * Response lines are joined without separators before parsing. The map is filled only when
	 * status is "ok", so any other status yields an empty map. A missing key throws JSONException.
	 * The client is closed even on failure.
	 */
	private HashMap fetchVersionInfo(String url) throws Exception {
		HashMap<String, String> result = new HashMap<String, String>();
		AndroidHttpClient httpClient = null;
		try {
			HttpPost httpPost = new HttpPost(url);

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("device_id", MarketUtils.getDeviceHash(this.activity)));
			nameValuePairs.add(new BasicNameValuePair("game_id", this.gameId));
			nameValuePairs.add(new BasicNameValuePair("version_code", Integer.toString(MarketUtils.getVersionCode(this.activity))));
			nameValuePairs.add(new BasicNameValuePair("version_name", MarketUtils.getVersionName(this.activity)));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// Execute HTTP Post Request
			httpClient = AndroidHttpClient.newInstance(MarketUtils.userAgent);
			HttpResponse response = httpClient.execute(httpPost);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
			    builder.append(line);
			}
			
			String json = builder.toString();
			log(json);
			if (json != null) {
				JSONObject jobj = new JSONObject(json);
				if (jobj.getString("status").equals("ok")) {
					result.put("versionCode", jobj.getString("versionCode"));
					result.put("versionName", jobj.getString("versionName"));
					result.put("url", jobj.getString("url"));
					result.put("description", jobj.getString("description"));
				}
			}
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
		}
		return result;
	}

	/**
	 * True only when the server's versionCode is strictly greater than the installed one. For
	 * example, installed 5 and server 6 gives true, while server 5 gives false. Network, parsing
	 * and non-"ok" errors all end in false.
	 */
	final boolean isUpdateAvailable() {
		try {
			loadCurrentVersionCode();
			applyVersionInfo();

			if (currentVersionCode < latestVersionCode) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void loadCurrentVersionCode() throws PackageManager.NameNotFoundException {
		// バージョンコードを取得する
		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		currentVersionCode = info.versionCode;
	}

	private void applyVersionInfo() throws Exception {
		HashMap versionInfo = fetchVersionInfo(versionUrl);
		// With an empty map this is parseInt(null), which throws NumberFormatException and is
		// caught in isUpdateAvailable.
		latestVersionCode = Integer.parseInt((String)versionInfo.get("versionCode"));
		apkUrl = (String)versionInfo.get("url");
		description = (String)versionInfo.get("description");
	}

	/**
	 * A new task is made on each call because an AsyncTask instance can execute only once.
	 */
	public void startCheck() {
		checkTask = new CheckTask(this);
		checkTask.execute();
	}

	public void log(String message) {
		if (debugEnabled) {
			Log.e("[KineticUpdater]", message);
		}
	}

	public void startDownload() {
		downloadTask = new DownloadTask(this);
		downloadTask.execute();
	}

	/**
	 * Does nothing unless an earlier download left apkFile on disk.
	 */
	public void installApk() {
		if (apkFile != null && apkFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		}
	}
}
