package jp.co.talrovo.vamarketlib.downloader;

import android.content.DialogInterface;

/**
 * Button on the error dialog. It calls the callback's onDownloadFailed.
 */
class RetryListener implements DialogInterface.OnClickListener {
	final DownloadController owner;
	
	RetryListener(DownloadController owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.notifyFailed();
	}
}
