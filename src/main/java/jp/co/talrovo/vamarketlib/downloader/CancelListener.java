/*
 * Handles the negative button of the start-download prompt by calling
 * DownloadController.cancelDownload, which cancels the service's download.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
	final DownloadController owner;
	
	CancelListener(DownloadController owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.cancelDownload();
	}
}
