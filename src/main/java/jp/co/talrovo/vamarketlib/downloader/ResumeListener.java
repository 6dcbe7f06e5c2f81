package jp.co.talrovo.vamarketlib.downloader;

import android.content.DialogInterface;

/**
 * Button on the cancelled dialog. It calls the callback's onDownloadCancelled.
 */
class ResumeListener implements DialogInterface.OnClickListener {
	final DownloadController owner;
	
	ResumeListener(DownloadController owner) {
		this.owner = owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.notifyCancelled();
	}
}
