/*
 * Handles the cancel button on the horizontal progress bar; calls stopDownload, which cancels the
 * service's download but leaves busy unchanged.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.content.DialogInterface;

class StopDownloadListener implements DialogInterface.OnClickListener {
	final DownloadController owner;
	
	StopDownloadListener(DownloadController owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.stopDownload();
	}
}
