/*
 * Callbacks for the outcomes of the update check and the download. ListenerDispatcher delivers
 * them from the tasks' onPostExecute, so they arrive on the main thread.
 */
package jp.co.talrovo.updater;

import java.util.EventListener;

public interface UpdateListener extends EventListener {
	void onDownloadFinished();
	void onUpdateAvailable(String changes);
	void onDownloadFailed();
	void onNoUpdate();
}
