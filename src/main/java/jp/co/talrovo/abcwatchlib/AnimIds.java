package jp.co.talrovo.abcwatchlib;

/**
 * アプリ独自のアニメーションのIDを集約したクラス
 */
public final class AnimIds {
	/**
	 * Every entry mirrors R.anim under the same name. An animation referenced elsewhere must be
	 * added here before it can be used through this class.
	 */
	public static final int open_anime_bottom = R.anim.open_anime_bottom;
	/**
	 * Entries come in open_ and close_ pairs for bottom, fade and left.
	 */
	public static final int close_anime_bottom = R.anim.close_anime_bottom;
	public static final int open_anime_fade = R.anim.open_anime_fade;
	public static final int close_anime_fade = R.anim.close_anime_fade;
	public static final int open_anime_left = R.anim.open_anime_left;
	public static final int close_anime_left = R.anim.close_anime_left;
}
