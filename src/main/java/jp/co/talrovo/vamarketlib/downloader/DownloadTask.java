/*
 * One file to fetch: url, destination path, total length, and the bytes already on disk as offset;
 * name becomes progress userData.
 */
package jp.co.talrovo.vamarketlib.downloader;

public class DownloadTask {
	final FileDownloader downloader;
	public String url;
	public String name;
	public long length;
	public long offset;
	public String path;
	
	public DownloadTask(FileDownloader downloader) {
		this.downloader = downloader;
		url = null;
		name = null;
		length = 0;
		offset = 0;
		path = null;
	}
}
