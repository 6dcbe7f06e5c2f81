/*
 * Handles the OK button on the completion dialog; continueReady forwards it to the callback's
 * onDownloadCompleted.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.content.DialogInterface;

class ReadyListener implements DialogInterface.OnClickListener {
	final DownloadController owner;
	
	ReadyListener(DownloadController owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.continueReady();
	}
}
