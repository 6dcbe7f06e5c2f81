/*
 * Groups the app's layout resource ids in one place so that other classes read them from LayoutIds
 * instead of R.layout. Each field copies its R.layout entry of the same name.
 */
package jp.co.talrovo.abcwatchlib;

/**
 * アプリ独自のレイアウトのIDを集約したクラス
 */
public final class LayoutIds {
	public static final int fragment_notification_sound_type_select = R.layout.fragment_notification_sound_type_select;
	public static final int item_notification_sound_type_select = R.layout.item_notification_sound_type_select;
	public static final int item_notification_sound_type_select2 = R.layout.item_notification_sound_type_select2;
	public static final int activity_logo = R.layout.activity_logo;
	public static final int activity_main = R.layout.activity_main;
	public static final int download_dialog = R.layout.download_dialog;
	public static final int download_dialog_cell = R.layout.download_dialog_cell;
	public static final int fragment_news_detail = R.layout.fragment_news_detail;
	public static final int fragment_news_list = R.layout.fragment_news_list;
	public static final int fragment_news_request = R.layout.fragment_news_request;
	public static final int fragment_voice_list = R.layout.fragment_voice_list;
	public static final int item_news_detail = R.layout.item_news_detail;
	public static final int item_news_list = R.layout.item_news_list;
	public static final int item_voice_list = R.layout.item_voice_list;
	public static final int item_voice_list2 = R.layout.item_voice_list2;
	/**
	 * Inflated by AlarmSettingsFragment.onCreateView as its root view, so this layout must contain
	 * the view with preference_base_close_button.
	 */
	public static final int preference_base = R.layout.preference_base;
	/**
	 * Passed to addPreferencesFromResource in AlarmSettingsFragment.onCreate, and must define the
	 * alarm_time preference that onCreateView looks up.
	 */
	public static final int preference_alarm_settings = R.layout.preference_alarm_settings;
	public static final int preference_else_settings = R.layout.preference_else_settings;
	public static final int preference_list_fragment = R.layout.preference_list_fragment;
	public static final int activity_alarm = R.layout.activity_alarm;
}
