/*
 * Keeps static state for the news feature: the parsed news list, per-item read and first-seen
 * times, and a two-level image cache. startNewsLoad fetches the list through ResourceLoader, and
 * NewsListCallback2 then calls parseNewsList and onNewsLoadFinished, which frees the loader slot.
 * loadVisual checks memory, then the cache directory, and only then starts one download. Its
 * VisualCallback leads to onVisualLoaded, which shows the image and fills both caches. Read flags
 * and times persist as JSON under the "news_state" preference, written by saveNewsState and merged
 * back by parseNewsList.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsVisualCache {
	/**
	 * Non-null while a news list request is in flight; startNewsLoad skips a new request until
	 * onNewsLoadFinished sets it back to null.
	 */
	public static ResourceLoader newsLoader = null;
	/**
	 * Null until a parse yields at least one entry, so a failed or empty response leaves it null.
	 */
	public static ArrayList<NewsItem> newsItems = null;
	public static long lastUpdateTime = 0;
	
	/**
	 * Non-null while an image download is running; loadVisual starts no second one until
	 * onVisualLoaded clears it.
	 */
	public static ResourceLoader visualLoader = null;
	/**
	 * Raw list of MemoryCacheEntry ordered from least to most recently used, capped at five
	 * entries by addToMemoryCache.
	 */
	public static ArrayList memoryCache = null;
	
	/**
	 * 初期化処理。
	 */
	public static void reset() {
		clear(false);
	}
	
	/**
	 * リソースを解放する。
	 * @param keepObjects  使用しない。
	 */
	private static void clear(boolean keepObjects) {
		
		// ロード中のNewsListのクリア。
		newsLoader = null;
		
		// NewsListのクリア。
		newsItems = null;
		lastUpdateTime = 0;
		
		// ロード中のVisualのクリア。
		visualLoader = null;
		
		// メモリ上ビジュアルのクリア。
		memoryCache = null;
	}
	
	/**
	 * NewsListの更新処理を開始する。
	 * @param activity
	 */
	public static void startNewsLoad(Activity activity, boolean useNewsState) {

		// A call made while a request runs is dropped, not queued, so its useNewsState value is
		// ignored.
		if (newsLoader == null) {

			newsLoader = new ResourceLoader();
			newsLoader.load(activity,
					false,
					AppConfig.newsListUrl,
					"NewsList", 0, 0,
					new NewsListCallback2(activity, useNewsState));
		}
	}

	/**
	 * 非同期receive処理
	 */
	@SuppressWarnings("deprecation")
	public static void parseNewsList(Context context, ByteArrayInputStream bais, boolean useNewsState) {

		// Cleared before parsing so that any failure below leaves null rather than the previous
		// list.
		newsItems = null;

		// ストリームから読み込む。
		String data = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(bais, "UTF-8"));
			String line = "";
			try {
				while ((line = reader.readLine()) != null) {
					// readLine strips line breaks, so lines are joined without separators, which
					// JSON allows because raw newlines may only appear as whitespace between
					// tokens.
					data += line;
				}
				reader.close();
			} catch (IOException e) {
				Toast.makeText(
						context,
						"ニュースの取得に失敗しました。" + e.toString(),
						Toast.LENGTH_LONG).show();
			}
		} catch (UnsupportedEncodingException e1) {
			Toast.makeText(context, "ニュースの取得に失敗しました。" + e1.toString(),
					Toast.LENGTH_LONG).show();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Toast.makeText(
							context,
							"ニュースの取得に失敗しました。" + e.toString(),
							Toast.LENGTH_LONG).show();
				}
			}
		}

		// 以前の状態
		JSONObject jsonSaved = null;
		// A missing or malformed saved state leaves jsonSaved null, so every item gets the
		// defaults below.
		try {
			if (useNewsState == true) {
				// 保存されたjsonから状態を取得する。
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				String jsonString = pref.getString("news_state", "");
				if (!jsonString.equals("")) {
					jsonSaved = new JSONObject(jsonString);
				}
			}
		} catch (JSONException e) {
			AppUtils.logMessage("[ABCLibFuncNews]",
					"json exception : " + e.toString());
		}

		// json解析してNewsItem群に変換。
		try {

			JSONObject json = new JSONObject(data);
			JSONArray entry_list = json.getJSONArray("entry_list");

			int num = entry_list.length();
			if (num <= 0) {
				return;
			}
			AppUtils.logMessage("[ABCLibFuncNews]", "json : " + num);

			// 現在時刻（UTC、秒）。
			long curTimeUTC = System.currentTimeMillis() / 1000;
			newsItems = new ArrayList();

			for (int i = 0; i < num; i++) {

				JSONObject item = entry_list.getJSONObject(i);

				// 初期値（データなし）
				long time = curTimeUTC;
				// These defaults treat an item with no saved state as first seen now and unread,
				// so it counts as new.
				boolean read = false;

				if (jsonSaved != null) {

					long idx = item.getLong("idx");

					String jsonSavedKey = String.format(Locale.JAPANESE,
							"idx_%d", idx);
					if (jsonSaved.isNull(jsonSavedKey) == false) {
						JSONObject itemSaved = jsonSaved
								.getJSONObject(jsonSavedKey);
						if (itemSaved != null) {
							if (itemSaved.isNull("time") == false) {
								time = itemSaved.getLong("time");
							}
							if (itemSaved.isNull("read") == false) {
								read = itemSaved.getBoolean("read");
							}
						}
					}
				}

				// 24時間以上経過した投稿は新しい扱いにさせない。
				boolean newFlag = true;
				// Example: saved time 1,000,000 and now 1,090,000 give 90,000 > 86,400, so the
				// item is not new; an unsaved item has time equal to now, a gap of 0, so it stays
				// new.
				if (curTimeUTC - time > 24 * 60 * 60) {
					newFlag = false;
				}

				// A missing or mistyped field throws and ends the loop, leaving newsItems holding
				// only the items added before it.
				newsItems.add(new NewsItem(item.getLong("idx"), item
						.getLong("create_time"), item.getInt("character_idx"),
						item.getString("title"), item.getString("body"), item
								.getString("url"), item
								.getInt("exist_top_image"), item
								.getString("image_url"), newFlag, read,
						time));

				// 最終更新時間の設定。
				lastUpdateTime = System.currentTimeMillis() / 1000;
			}
		} catch (JSONException e) {
			AppUtils.logMessage("[ABCLibFuncNews]",
					"json exception : " + e.toString());
		}
	}

	/**
	 * NewsList更新処理完了時のコールバック受信用。
	 * 
	 * @param activity
	 */
	public static void onNewsLoadFinished(Activity activity) {

		// 画面遷移制御とは関係なく、今、読み込み待ちになってるFragmentがある場合は、それをはずす。
		if (((ABCLibActivityMain) activity).newsRequestFragment != null) {
			((ABCLibActivityMain) activity).hideNewsRequest();
			((ABCLibActivityMain) activity).showNewsList(0, 0);
		}

		// The casts above require an ABCLibActivityMain; clearing newsLoader last lets the next
		// startNewsLoad send a request.
		newsLoader = null;
	}

	/**
	 * ニュース内Visual更新
	 */
	public static void onVisualLoaded(Activity activity, ByteArrayInputStream bais,
			String url, long itemId, long timeStamp, String statusMsg) {

		AppUtils.logMessage("[MainVisualLoader]", String.format(
				Locale.JAPANESE, "NewsID:%05d  End:%s", itemId, statusMsg));

		// Freed first, even when no detail screen is showing, so a later loadVisual can start
		// another download.
		visualLoader = null;

		// バナーイメージを設定する。
		if (((ABCLibActivityMain) activity).newsDetailFragment != null) {

			Drawable d = null;
			// bais is null when VisualCallback reports a cancel or error, and the detail screen
			// then gets a null image.
			if (bais != null) {

				// データを読み込む
				bais.reset();
				// The reset before decoding rewinds to the mark, position 0 unless marked, and the
				// reset after it lets the cached copy be read from the start.
				d = Drawable.createFromStream(bais, "WebImg");
				bais.reset();
			}

			((ABCLibActivityMain) activity).updateNewsDetailImage(d, itemId,
					timeStamp);

			// Only decodable images are cached; the memory entry and the file write share this
			// same stream, which saveFileToCache rewinds itself.
			if (d != null) {
				addToMemoryCache(activity, bais, url, itemId, timeStamp);
				saveFileToCache(activity, bais, url, itemId, timeStamp);
			}
		}
	}

	/**
	 * Returns the image at once only on a cache hit; otherwise it returns null and the image
	 * reaches the detail screen later through onVisualLoaded.
	 */
	public static Drawable loadVisual(Activity activity, String url,
			long itemId, long timeStamp) {

		// メモリキャッシュをみて、あればそれをつかう
		Drawable d = findInMemoryCache(activity, url, itemId, timeStamp);
		if (d != null) {
			return d;
		}

		// ファイルキャッシュをみて、あればそれをつかう
		d = loadFromFileCache(activity, url, itemId, timeStamp);
		if (d != null) {
			return d;
		}

		// もし既にロード中なら何もしない。
		if (visualLoader != null) {
			AppUtils.logMessage("[MainVisualLoader]", String.format(
					Locale.JAPANESE, "NewsID:%05d  Busy", itemId));
			// While busy the request is dropped, not queued, so the caller has to ask again to get
			// this image.
			return null;
		}

		// 非同期でロードを開始する
		AppUtils.logMessage("[MainVisualLoader]", String.format(
				Locale.JAPANESE, "NewsID:%05d  Start:%s", itemId, url));

		visualLoader = new ResourceLoader();
		visualLoader.load(activity, false, url,
				"MainVisual", itemId, timeStamp, new VisualCallback(
						activity));

		return null;
	}

	/**
	 * インメモリキャッシュに追加する
	 */
	public static boolean addToMemoryCache(Activity activity,
			ByteArrayInputStream bais, String url, long itemId, long timeStamp) {

		if (memoryCache == null) {
			memoryCache = new ArrayList();
		}

		// 最大5件まで保持し、超える場合は一番古いものを削除する。
		if (memoryCache.size() >= 5) {
			// Index 0 is the least recently used because findInMemoryCache moves each hit to the
			// end; with A,B,C,D,E, a hit on B gives A,C,D,E,B and the next add evicts A.
			memoryCache.remove(0);
		}

		MemoryCacheEntry entry = new MemoryCacheEntry();
		entry.url = url;
		entry.data = bais;
		memoryCache.add(entry);

		AppUtils.logMessage("[MainVisualLoader]", String.format(
				Locale.JAPANESE, "NewsID:%05d  MemoryCacheAdd:%d", itemId,
				memoryCache.size()));

		return true;
	}

	/**
	 * インメモリキャッシュに登録済みの場合、そのDrawableを返す
	 */
	public static Drawable findInMemoryCache(Activity activity, String url,
			long itemId, long timeStamp) {

		if (memoryCache != null) {

			int idx = -1;

			// 一度ロードしたものがあるか確認する。
			int num = memoryCache.size();
			if (num > 0) {

				for (int i = 0; i < num; i++) {

					String cacheUrl = ((MemoryCacheEntry) memoryCache.get(i)).url;
					// Entries are matched by URL only; itemId and timeStamp play no part, and the
					// first match wins.
					if (cacheUrl.equals(url)) {
						idx = i;
						break;
					}
				}
			}

			if (idx != -1) {

				// 新しいインデックスを指定してエントリを追加する。
				// (こうすることで、一番最後に使われたもの以外は
				// 一番使われてないものとして扱われることになる。)
				MemoryCacheEntry entry = new MemoryCacheEntry();
				entry.url = ((MemoryCacheEntry) memoryCache.get(idx)).url;
				entry.data = ((MemoryCacheEntry) memoryCache.get(idx)).data;

				// 元のエントリを削除
				memoryCache.remove(idx);

				// 新しいインデックスを指定して追加
				memoryCache.add(entry);

				// データを読み込む
				entry.data.reset();
				// The reset just above makes decoding start at position 0 whatever an earlier
				// reader left; d is null if the bytes do not decode, yet the entry stays cached.
				Drawable d = Drawable.createFromStream(entry.data, "WebImg");
				entry.data.reset();

				AppUtils.logMessage("[MainVisualLoader]", String.format(
						Locale.JAPANESE, "NewsID:%05d  MemoryCacheFind",
						itemId));

				return d;
			}
		}

		return null;
	}

	/**
	 * ファイルキャッシュに保存する
	 */
	public static boolean saveFileToCache(Activity activity, ByteArrayInputStream bais,
			String url, long itemId, long timeStamp) {

		boolean ret = false;

		if (ABCLibApplication.cacheDirPath == null) {
			return ret;
		}

		String fileName = AppUtils.getFileName(url);
		if (fileName == null || fileName.equals("")) {
			return ret;
		}

		String pathName = ABCLibApplication.cacheDirPath + "/" + fileName;

		// ファイルへ保存する
		FileOutputStream fos = null;
		try {

			fos = new FileOutputStream(new File(pathName));

			bais.reset();
			// After reset, available() counts every byte from the mark to the end, so the whole
			// image is copied.
			int len = bais.available();
			byte[] buf = new byte[len];
			bais.read(buf, 0, len);
			bais.reset();

			fos.write(buf, 0, len);
			fos.close();

			ret = true;

			AppUtils.logMessage("[MainVisualLoader]", String.format(
					Locale.JAPANESE, "NewsID:%05d  FileSave:%s", itemId,
					fileName));

		} catch (IOException e) {

			AppUtils.logMessage("[MainVisualLoader]", "ファイルが保存できませんでした。"
					+ e.toString());
			ret = false;

		} finally {

			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					AppUtils.logMessage("[MainVisualLoader]",
							"ファイルが保存できませんでした。 close error " + e1.toString());
				}
			}
		}

		return ret;
	}

	/**
	 * ファイルキャッシュに存在する場合、そのDrawableを返す
	 */
	public static Drawable loadFromFileCache(Activity activity, String url,
			long itemId, long timeStamp) {

		// Returns null when there is no cache directory, no file name, no file, a read error or
		// undecodable bytes, which makes loadVisual fall through to a download.
		if (ABCLibApplication.cacheDirPath == null) {
			return null;
		}

		String fileName = AppUtils.getFileName(url);
		if (fileName == null || fileName.equals("")) {
			return null;
		}

		String pathName = ABCLibApplication.cacheDirPath + "/" + fileName;

		File f = new File(pathName);
		if (f.exists() == false) {
			return null;
		}

		// ファイルキャッシュから利用する
		boolean loadSuccess = true;
		InputStream fis = null;
		byte[] b = null;
		try {

			fis = new FileInputStream(new File(pathName));
			int len = fis.available();
			b = new byte[len];
			fis.read(b, 0, len);
			fis.close();

		} catch (IOException e) {

			AppUtils.logMessage("[MainVisualLoader]", "CacheFileLoad:"
					+ "ファイルが読み込めませんでした。" + fileName + " "
					+ e.toString());
			loadSuccess = false;

		} finally {

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					AppUtils.logMessage("[MainVisualLoader]", "CacheFileLoad:"
							+ "ファイルが読み込めませんでした。 close error " + fileName
							+ " " + e1.toString());
				}
			}
		}

		if (loadSuccess) {
			if (b != null) {

				AppUtils.logMessage("[MainVisualLoader]", String.format(
						Locale.JAPANESE, "NewsID:%05d  CacheFileLoad:%s",
						itemId, fileName));

				ByteArrayInputStream bais = new ByteArrayInputStream(b);

				Drawable d = Drawable.createFromStream(bais, "WebImg");
				if (d != null) {

					// Promoted to memory so the next lookup skips the disk; the stream is stored
					// already consumed, and findInMemoryCache resets it before use.
					addToMemoryCache(activity, bais, url, itemId, timeStamp);
					return d;
				}
			}
		}

		return null;
	}

	/**
	 * Linear search for the position of the first item with this id; returns -1 for a negative id,
	 * no list or no match.
	 */
	public static int findIndexById(long newsId) {

		if (newsId < 0) {
			return -1;
		}

		if (newsItems == null) {
			return -1;
		}

		int num = newsItems.size();
		if (num <= 0) {
			return -1;
		}

		for (int i = 0; i < num; i++) {

			if (newsItems.get(i).id == newsId) {

				return i;
			}
		}

		return -1;
	}

	/**
	 * visualLoader is not cleared here; onVisualLoaded clears it if VisualCallback.onCancel is
	 * called.
	 */
	public static void cancelVisualLoad() {
		if (visualLoader != null) {
			visualLoader.cancel(true);
		}
	}

	/**
	 * Changes only the in-memory items; saveNewsState must run for the flags to persist.
	 */
	public static void markAllRead() {

		// 既読フラグをON
		if (newsItems != null) {
			int num = newsItems.size();
			if (num > 0) {
				for (int i = 0; i < num; i++) {
					newsItems.get(i).isRead = true;
				}
			}
		}
	}

	/**
	 * Stores time and read under "idx_<id>", the format parseNewsList reads back; isNew is
	 * recomputed from time, and an empty list keeps the old state.
	 */
	@SuppressWarnings("deprecation")
	public static void saveNewsState(Context context) {

		if (newsItems == null) {
			return;
		}
		int num = newsItems.size();
		if (num <= 0) {
			return;
		}

		try {

			JSONObject jsonState = new JSONObject();
			for (int i = 0; i < num; i++) {

				String jsonStateKey = String.format(Locale.JAPANESE, "idx_%d",
						newsItems.get(i).id);
				JSONObject jsonNode = new JSONObject();

				NewsItem item = newsItems.get(i);
				jsonNode.put("time", item.time);
				jsonNode.put("read", item.isRead);

				jsonState.put(jsonStateKey, jsonNode);
			}

			// sharedPreferencesに保存・反映。
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
					context).edit();
			editor.putString("news_state", jsonState.toString());
			editor.commit();

		} catch (JSONException e) {
			AppUtils.logMessage("[ABCLibFuncNews]",
					"json exception : " + e.toString());
		}
	}

	/**
	 * After this, the next parse with useNewsState treats every item as new and unread.
	 */
	@SuppressWarnings("deprecation")
	public static void clearSavedState(Context context) {

		// sharedPreferencesに保存を消す。
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		editor.remove("news_state");
		editor.commit();
	}

	/**
	 * Memory only; the next parseNewsList recomputes isNew from saved times, so cleared flags can
	 * return.
	 */
	public static void clearNewFlags() {

		// 新着フラグをOFF
		if (newsItems != null) {
			int num = newsItems.size();
			if (num > 0) {
				for (int i = 0; i < num; i++) {
					newsItems.get(i).isNew = false;
				}
			}
		}

	}
}
