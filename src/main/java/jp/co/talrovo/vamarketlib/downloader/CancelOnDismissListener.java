/*
 * Handles a back-press on the start-download prompt exactly as its negative button does, by
 * calling cancelDownload.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.content.DialogInterface;

class CancelOnDismissListener implements DialogInterface.OnCancelListener {
	final DownloadController owner;
	
	CancelOnDismissListener(DownloadController owner) {
		this.owner = owner;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		owner.cancelDownload();
	}
}
