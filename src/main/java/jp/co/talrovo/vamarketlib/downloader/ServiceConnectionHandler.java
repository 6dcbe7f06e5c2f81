/*
 * Connects the bound download service to DownloadController. On connection it stores the service
 * in the controller and immediately starts the download with the settings beginDownload saved. On
 * disconnection it clears the reference, so updateProgress and stopDownload skip the service from
 * then on.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import jp.co.talrovo.vamarketlib.MarketUtils;

class ServiceConnectionHandler implements ServiceConnection {
	final DownloadController owner;
	
	ServiceConnectionHandler(DownloadController owner) {
		this.owner = owner;
	}
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        MarketUtils.logError("[download]", "conected");
        owner.service = ((DownloadBinder)binder).getService();
        owner.service.startDownload(owner.activityClassName, owner.title, owner.versionCode, owner.baseUrl,
            owner.listFileName, owner.saveDirectory, null, owner.forceCheck, owner.notificationId, owner.notificationIcon);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        MarketUtils.logError("[download]", "disconected");
        owner.service = null;
    }
};
