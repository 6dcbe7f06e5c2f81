package jp.co.talrovo.vamarketlib.downloader;

import android.content.DialogInterface;

/**
 * Button on the low-space dialog. It calls the callback's onDownloadFailed.
 */
class ConfirmRetryListener implements DialogInterface.OnClickListener {
	final DownloadController owner;
	
	ConfirmRetryListener(DownloadController owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.notifyFailed();
	}
}
