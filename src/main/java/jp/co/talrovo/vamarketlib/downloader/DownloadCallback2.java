/*
 * Receives how a DownloadController run ended: completed, failed or cancelled.
 */
package jp.co.talrovo.vamarketlib.downloader;

public interface DownloadCallback2 {
    void onDownloadCompleted();
    void onDownloadFailed();
    void onDownloadCancelled();
}
