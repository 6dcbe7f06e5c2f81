/*
 * Groups view id constants so that other classes read them from ViewIds instead of R.id. Some
 * fields are fixed integer literals, and the rest copy the R.id entry of the same name.
 */
package jp.co.talrovo.abcwatchlib;

/**
 * アプリ独自のViewのIDを集約したクラス
 */
public final class ViewIds {
	/**
	 * The fixed literals from here through grayscale are set in this class and are not linked to
	 * any R.id entry. Changing one changes which view a lookup with it finds.
	 */
	public static final int holo_dark = 2131361797;
	public static final int holo_light = 2131361798;
	/**
	 * AlarmSettingsFragment uses this to find the close image in the preference_base layout and
	 * attach AlarmSettingsCloseListener.
	 */
	public static final int preference_base_close_button = 2131361870;
	public static final int button_bar = 2131361871;
	public static final int back_button = 2131361872;
	public static final int skip_button = 2131361873;
	public static final int next_button = 2131361874;
	/**
	 * These literals are not in ascending order of their names; each is fixed on its own.
	 */
	public static final int hybrid = 2131361796;
	public static final int production = 2131361799;
	public static final int sandbox = 2131361800;
	public static final int strict_sandbox = 2131361801;
	public static final int buyButton = 2131361802;
	public static final int selectionDetails = 2131361803;
	/**
	 * findViewById with any of these ids returns null when the inflated layout has no view with
	 * that id.
	 */
	public static final int match_parent = 2131361804;
	public static final int wrap_content = 2131361805;
	/**
	 * Ids that share a value would make findViewById return whichever matching view it finds
	 * first.
	 */
	public static final int none = 2131361792;
	public static final int normal = 2131361793;
	public static final int satellite = 2131361794;
	public static final int terrain = 2131361795;
	public static final int buy_now = 2131361807;
	public static final int buy_with_google = 2131361806;
	public static final int book_now = 2131361808;
	public static final int classic = 2131361809;
	public static final int monochrome = 2131361811;
	public static final int grayscale = 2131361810;
	/**
	 * From here on every field copies the R.id entry of the same name, so it follows whatever
	 * value the resource build assigns.
	 */
	public static final int main_activity_top_layout = R.id.main_activity_top_layout;
	public static final int touch_guide_line = R.id.touch_guide_line;
	public static final int watch_activity_button_debug = R.id.watch_activity_button_debug;
	public static final int watch_activity_button_instant_alarm = R.id.watch_activity_button_instant_alarm;
	public static final int voice_icon = R.id.voice_icon;
	public static final int watch_activity_button_menu = R.id.watch_activity_button_menu;
	public static final int alarm_string = R.id.alarm_string;
	public static final int alarm_time = R.id.alarm_time;
	public static final int watch_activity_button_news = R.id.watch_activity_button_news;
	/**
	 * The download dialog ids must match views in the layout that is inflated for them, or lookups
	 * return null.
	 */
	public static final int vamarketlib_download_dialog_textview = R.id.vamarketlib_download_dialog_textview;
	public static final int vamarketlib_download_dialog_listview = R.id.vamarketlib_download_dialog_listview;
	public static final int vamarketlib_download_dialog_button_support = R.id.vamarketlib_download_dialog_button_support;
	public static final int vamarketlib_download_dialog_button_download = R.id.vamarketlib_download_dialog_button_download;
	public static final int vamarketlib_download_dialog_button_game = R.id.vamarketlib_download_dialog_button_game;
	public static final int vamarketlib_download_dialog_cell_textview = R.id.vamarketlib_download_dialog_cell_textview;
	public static final int vamarketlib_download_dialog_cell_progress_bar = R.id.vamarketlib_download_dialog_cell_progress_bar;
	public static final int vamarketlib_download_dialog_cell_progress_text = R.id.vamarketlib_download_dialog_cell_progress_text;
	/**
	 * The befor spelling is part of the R.id name and must stay as it is for this reference to
	 * resolve.
	 */
	public static final int news_detail_fragment_close_button = R.id.news_detail_fragment_close_button;
	public static final int news_detail_fragment_befor_button = R.id.news_detail_fragment_befor_button;
	public static final int news_detail_fragment_next_button = R.id.news_detail_fragment_next_button;
	public static final int news_detail_fragment_image_view = R.id.news_detail_fragment_image_view;
	public static final int news_detail_fragment_progress_bar = R.id.news_detail_fragment_progress_bar;
	public static final int news_detail_fragment_list_view = R.id.news_detail_fragment_list_view;
	/**
	 * The news list close, read-all and list view ids are grouped under the news_list_fragment
	 * prefix.
	 */
	public static final int news_list_fragment_close_button = R.id.news_list_fragment_close_button;
	public static final int news_list_fragment_read_all = R.id.news_list_fragment_read_all;
	public static final int news_list_fragment_list_view = R.id.news_list_fragment_list_view;
	/**
	 * The news request message, progress bar and cancel button ids follow.
	 */
	public static final int news_request_fragment_message = R.id.news_request_fragment_message;
	public static final int news_request_fragment_progress_bar = R.id.news_request_fragment_progress_bar;
	public static final int news_request_fragment_cancel_button = R.id.news_request_fragment_cancel_button;
	/**
	 * The nsts-prefixed ids cover an item layout, a title, a list and three text fields.
	 */
	public static final int nsts_item_layout = R.id.nsts_item_layout;
	public static final int nsts_title = R.id.nsts_title;
	public static final int nsts_list = R.id.nsts_list;
	public static final int nsts_text1 = R.id.nsts_text1;
	public static final int nsts_text2 = R.id.nsts_text2;
	public static final int nsts_text3 = R.id.nsts_text3;
	/**
	 * The voice list close, stop and list view ids follow, then its item date and title.
	 */
	public static final int voice_list_fragment_close_button = R.id.voice_list_fragment_close_button;
	public static final int voice_list_fragment_stop = R.id.voice_list_fragment_stop;
	public static final int voice_list_fragment_list_view = R.id.voice_list_fragment_list_view;
	public static final int voice_list_item_date = R.id.voice_list_item_date;
	public static final int voice_list_item_title = R.id.voice_list_item_title;
	/**
	 * The news detail item ids and its two buttons follow.
	 */
	public static final int news_detail_item_date = R.id.news_detail_item_date;
	public static final int news_detail_item_title = R.id.news_detail_item_title;
	public static final int news_detail_item_text = R.id.news_detail_item_text;
	public static final int news_detail_button_twitter = R.id.news_detail_button_twitter;
	public static final int news_detail_button_link = R.id.news_detail_button_link;
	/**
	 * The waku spelling is part of the R.id name and must stay as it is for this reference to
	 * resolve.
	 */
	public static final int news_list_waku = R.id.news_list_waku;
	public static final int news_list_item_icon = R.id.news_list_item_icon;
	public static final int news_list_item_title = R.id.news_list_item_title;
	public static final int news_list_item_state = R.id.news_list_item_state;
	public static final int news_list_item_date = R.id.news_list_item_date;
	public static final int nsts_info = R.id.nsts_info;
	/**
	 * Each top_layout id here names a root view of its own layout, following the same
	 * copy-from-R.id pattern.
	 */
	public static final int alarm_activity_top_layout = R.id.alarm_activity_top_layout;
	public static final int home_image = R.id.home_image;
	public static final int watch_date = R.id.watch_date;
	public static final int watch_weekday = R.id.watch_weekday;
	public static final int watch_time = R.id.watch_time;
	/**
	 * The last two fields, logo_activity_top_layout and logo_image_view, copy their R.id entries
	 * like the rest.
	 */
	public static final int logo_activity_top_layout = R.id.logo_activity_top_layout;
	public static final int logo_image_view = R.id.logo_image_view;
}
