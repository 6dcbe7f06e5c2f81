/*
 * Callback contract covering three events: an update was found, the APK download failed, or the
 * APK download completed.
 */
package jp.co.talrovo.vamarketlib.callback;

public interface UpdateCallback {
	public void onUpdateAvailable(String newVersionNote);
	public void onApkDownloadError();
	public void onApkDownloadComplete();
}
