/*
 * Handles the start button on the download prompt; startDownload clears busy and tells the waiting
 * service to proceed.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.content.DialogInterface;

class StartListener implements DialogInterface.OnClickListener {
	final DownloadController owner;
	
	StartListener(DownloadController owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.startDownload();
	}
}
