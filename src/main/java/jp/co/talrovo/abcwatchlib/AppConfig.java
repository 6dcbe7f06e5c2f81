/*
 * Static settings shared across the library: which activity classes open at launch, from the main
 * flow and for alarms; version strings; and the news list and download URLs. They are mutable so
 * the application can swap them before any screen reads them.
 */
package jp.co.talrovo.abcwatchlib;

/**
 * アプリ全体の設定値
 *
 * ABCApplication が起動時に上書きする値と、各画面が参照する既定値を持つ.
 */
public final class AppConfig {
	/** 通常起動で表示するメイン画面 */
	public static Class<?> mainActivity = ABCLibActivityMain.class;
	/** 起動時の画面。通知のタップやアップデート確認からも開く */
	public static Class<?> launchActivity = ABCLibActivityMain.class;
	/** アラームを受け取るレシーバー */
	public static Class<?> alarmReceiver = ABCLibReceiverAlarm.class;

	/**
	 * Empty until assigned at startup; code that reads these before then gets an empty string.
	 */
	public static String version = "";
	public static String build = "";

	/** ニュース一覧ファイルのURL */
	public static String newsListUrl =
			"https://mb.api.cloud.calralix.com/2013-09-01/applications/YOUR_APPLICATION_ID/publicFiles/abc_watch_entry_list.json";
	/** ダウンロードデータのトップURL */
	public static String downloadTopUrl = "http://cdn.example/gamedata/agp0087.abcwatch";
}
