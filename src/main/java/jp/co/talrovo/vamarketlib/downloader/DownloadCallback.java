/*
 * Receives the outcome of a download run: completed, skipped, cancelled or failed.
 */
package jp.co.talrovo.vamarketlib.downloader;

public interface DownloadCallback {

    public void onComplete();

    public void onSkipped();

    public void onCancelled();

    public void onFailure(String errorMessage);

}
