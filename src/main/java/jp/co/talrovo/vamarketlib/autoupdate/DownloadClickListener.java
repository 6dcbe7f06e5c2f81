/*
 * Handles the update button: it shows a download spinner, then starts the download on the updater
 * that startCheck created, so startCheck must have run first.
 */
package jp.co.talrovo.vamarketlib.autoupdate;

import android.content.DialogInterface;

class DownloadClickListener implements DialogInterface.OnClickListener {
	
	final AutoUpdater owner;
	
	DownloadClickListener(AutoUpdater owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.showProgress("アプリケーションの新しいバージョンをダウンロード中…。");
		owner.downloader.startDownload();
	}

}
