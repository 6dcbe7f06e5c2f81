/*
 * One local list entry: its path under saveDir, expected version and MD5, sizes, and the
 * completion flags.
 */
package jp.co.talrovo.vamarketlib.downloader;

class LocalFile {
    final FileDownloadTask owner;
    String fileName = null;
    String versionCode = null;
    long originalSize = 0;
    long localSize = 0;
    String md5 = null;
    boolean essential = false;
    boolean completed = false;

    LocalFile(FileDownloadTask owner) {
        this.owner = owner;
    }
}
