/*
 * Runs the update check off the main thread, then reports the outcome to the updater's listeners
 * from onPostExecute on the main thread.
 */
package jp.co.talrovo.updater;

import android.os.AsyncTask;

class CheckTask extends AsyncTask {
	final KineticUpdater owner;

	CheckTask(KineticUpdater owner) {
		this.owner = owner;
	}

	@Override
	protected Object doInBackground(Object... params) {
		if (owner.isUpdateAvailable()) {
			// A non-null placeholder marks "update available"; a failed check returns false and so
			// reports no update.
			return new Object();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null) {
			// アップデートがあります
			owner.notifier.notifyUpdateAvailable(owner.description);
		} else {
			// アップデートはありません
			owner.notifier.notifyNoUpdate();
		}
	}
}
