package jp.co.talrovo.abcwatchlib;

/**
 * アプリ独自のDrawableのIDを集約したクラス
 */
public final class DrawableIds {
	/**
	 * Every entry mirrors R.drawable under the same name. A drawable referenced elsewhere must be
	 * added here before it can be used through this class.
	 */
	public static final int _dot_white = R.drawable._dot_white;
	public static final int btn_next = R.drawable.btn_next;
	public static final int btn_next_x = R.drawable.btn_next_x;
	public static final int btn_prev = R.drawable.btn_prev;
	public static final int btn_prev_x = R.drawable.btn_prev_x;
	public static final int icon_midoku = R.drawable.icon_midoku;
	public static final int icon_sinntyaku = R.drawable.icon_sinntyaku;
	public static final int waku_listview064x064 = R.drawable.waku_listview064x064;
	public static final int waku_listview064x064_push = R.drawable.waku_listview064x064_push;
	/**
	 * Also the small icon of push notifications in ABCLibReceiverNCMB.
	 */
	public static final int __notification_alarm = R.drawable.__notification_alarm;
}
