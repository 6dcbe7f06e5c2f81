/*
 * One news entry, filled once by the constructor and then read by the list and detail screens.
 * Only isNew, isRead and selected are flags the screens change afterwards, according to the field
 * comments.
 */
package jp.co.talrovo.abcwatchlib;

/**
 * ニュース一覧の1件。
 * parseNewsListがentry_listの1要素と保存された状態から作り、一覧と詳細の画面が読む。
 */
public class NewsItem {

	/**
	 * 記事のidx。状態保存のキー"idx_%d"とプッシュで届くidに使われる。
	 */
	long id;

	/**
	 * 初めて受信した時刻（UTC、秒）。保存された状態があればその値。一覧と詳細に日時として表示される。
	 */
	long time;

	/**
	 * character_idx。アイコン abcwn_img_news_icon_%04d.png と
	 * 内蔵ビジュアル abcwn_img_news_visual_%04d.jpg の番号。
	 */
	int imageIndex;

	/**
	 * タイトル
	 */
	String title;

	/**
	 * 本文
	 */
	String text;

	/**
	 * リンク先。空ならリンクと共有のボタンを出さない。
	 */
	String url;

	/**
	 * exist_top_image。0以外ならvisualUrlの画像をダウンロードして表示する。
	 */
	int visualType;

	/**
	 * image_url。ビジュアル画像のURL。
	 */
	String visualUrl;

	/**
	 * 新着。受信から24時間以内。詳細を開くと消える。
	 */
	boolean isNew;

	/**
	 * 既読
	 */
	boolean isRead;

	/**
	 * 詳細で表示中。一覧の枠を押下状態で描く。
	 */
	boolean selected;

	/**
	 * 引数はparseNewsListが渡す順。create_timeは誰も読まないので保持しない。
	 */
	public NewsItem(long idx, long createTime, int characterIdx, String title,
			String body, String url, int existTopImage, String imageUrl,
			boolean isNew, boolean isRead, long time) {
		// selected is not a constructor parameter, so each new item starts unselected.
		this.id = idx;
		this.imageIndex = characterIdx;
		this.title = title;
		this.text = body;
		this.url = url;
		this.visualType = existTopImage;
		this.visualUrl = imageUrl;
		this.isNew = isNew;
		this.isRead = isRead;
		this.time = time;
	}
}
