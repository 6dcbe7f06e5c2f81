/*
 * One server list entry for the current version code: remote name, local name, version, size and
 * expected MD5.
 */
package jp.co.talrovo.vamarketlib.downloader;

class RemoteFile {
    final FileDownloadTask owner;
    String inFileName = null;
    String fileName = null;
    String versionCode = null;
    long fileSize = 0;
    String md5 = null;

    RemoteFile(FileDownloadTask owner) {
        this.owner = owner;
    }
}
