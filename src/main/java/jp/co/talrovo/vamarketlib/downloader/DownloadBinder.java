/*
 * Binder that gives bound clients the VAMarketDownloadService3 instance it was created with.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.os.Binder;

public class DownloadBinder extends Binder {
	final VAMarketDownloadService3 service;
	
	public DownloadBinder(VAMarketDownloadService3 service) {
		super();
		this.service = service;
	}
	
	public VAMarketDownloadService3 getService() {
		return service;
	}
	
}
