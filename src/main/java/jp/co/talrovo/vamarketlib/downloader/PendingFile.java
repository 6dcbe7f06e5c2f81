/*
 * A file queued for download: remote and local names, full size, and bytes already saved to resume
 * from.
 */
package jp.co.talrovo.vamarketlib.downloader;

class PendingFile {
    final FileDownloadTask owner;
    String inFileName = null;
    String fileName = null;
    long size = 0;
    long downloaded = 0;

    PendingFile(FileDownloadTask owner) {
        this.owner = owner;
    }
}
