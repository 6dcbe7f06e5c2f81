/*
 * Downloads the update package into a temp file in the external cache off the main thread, then
 * reports success or failure to the updater's listeners. The outcome is judged only by whether
 * owner.apkFile exists, which installApk also relies on.
 */
package jp.co.talrovo.updater;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

class DownloadTask extends AsyncTask {
	final KineticUpdater owner;

	DownloadTask(KineticUpdater owner) {
		this.owner = owner;
	}

	@Override
	protected Object doInBackground(Object... params) {
		File cacheDir;
		try {
			cacheDir = owner.activity.getExternalCacheDir();
			// If getExternalCacheDir returns null, createTempFile falls back to the default temp
			// directory. If it throws, apkFile stays null and the caught IOException ends the
			// work.
			owner.apkFile = File.createTempFile("apk", ".apk", cacheDir);
			// A failed download leaves no file, so it is reported as failed.
			if (Downloader.downloadToFile(owner.apkUrl, owner.apkFile) == null) {
				owner.apkFile.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// A null apkFile covers a createTempFile failure; a missing file covers a download that
		// was deleted after failing.
		if (owner.apkFile == null || !owner.apkFile.exists()) {
			owner.notifier.notifyDownloadFailed();
		} else {
			owner.notifier.notifyDownloadFinished();
		} 
	}
}
