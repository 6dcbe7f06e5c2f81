/*
 * Bound service that runs a FileDownloadTask while it shows an ongoing foreground notification.
 * startDownload records the notification settings, goes to the foreground and starts the task.
 * While a task is held, getStatus and the byte and progress getters read from it. Each
 * DownloadCallback method stores a final status code and drops the task. After that, getStatus
 * returns the stored code and the getters return zero or false. onDestroy removes the notification
 * using the id saved by startDownload.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import jp.co.talrovo.vamarketlib.MarketUtils;
import jp.co.talrovo.vamarketlib.NotificationResources;

public class VAMarketDownloadService3 extends Service implements DownloadCallback {
	
	/**
	 * Created once with this service, so every bind receives the same binder instance.
	 */
	private IBinder binder = new DownloadBinder(this);
	
	private FileDownloadTask task = null;
	/**
	 * Status kept when no task is held: startDownload resets it to 0, and the callbacks set 4 on
	 * complete, 5 on failure, 6 on cancel and 7 on skip.
	 */
	private int state = 0;
	private String errorMessage = null;
	private String activityClassName = null;
	private String title = null;
	private int notificationId = 0;
	private int iconRes = 0;
	
	@Override
	public void onCreate() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	private void log(String message) {
		MarketUtils.logError("[VAMarketDownloadService3]", message);
	}
	
	/**
	 * A ClassNotFoundException from building the notification propagates to startDownload.
	 */
	private void startForegroundNotice() throws ClassNotFoundException {
		this.startForeground(this.notificationId, this.buildNotification());
	}
	
	private Notification buildNotification() throws ClassNotFoundException {
		// The activity named in startDownload is looked up by class name, and tapping the
		// notification opens it.
		Intent notificationIntent = new Intent(this, Class.forName(this.activityClassName));
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		int icon = this.iconRes;
		// An iconRes of 0 means no icon was supplied, so the library's own download icon is used.
		if(icon == 0) {
			icon = NotificationResources.__vamarketlib__dl_notification;
		}
		Notification n = new Notification(icon, null, System.currentTimeMillis());
		n.setLatestEventInfo(getApplicationContext(), this.title, 
				"ダウンロード中…", pendingIntent);
		n.flags = Notification.FLAG_ONGOING_EVENT;
		return n;
	}

	/**
	 * Does nothing once a callback has cleared the task or before any download has started.
	 */
	public void cancelDownload() {
		if(task != null) {
			task.cancel(true);
		}
	}
	
	public void startDownload(String currentActivityClassName, 
			String title, int appVersionCode, String baseUrl, 
			String listFileName, String saveDir, String subDir, boolean forceCheck, 
			int notificationId, int notificationIconRes) {
		this.log("start_download: " + baseUrl);
		this.activityClassName = currentActivityClassName;
		this.title = title;
		this.notificationId = notificationId;
		this.iconRes = notificationIconRes;
		// Clears the previous run's result code before the new task begins.
		state = 0;
		try {
			this.startForegroundNotice();
		}catch(ClassNotFoundException e) {
			// A missing activity class only produces a toast; the task is still created and
			// started, but without the foreground notification.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
		task = new FileDownloadTask(this, appVersionCode, baseUrl, 
				listFileName, saveDir, subDir, forceCheck, this);
		task.execute();
	}

	public void stopWaiting() {
		if(task != null)
			task.stopWaiting();
	}
	
	@Override
	public void onFailure(String errorMessage) {
		// The message stays available through getErrorMessage, and clearing task makes getStatus
		// return 5.
		state = 5;
		this.errorMessage = errorMessage;
		task = null;
	}

	
	
	// While a task is running its state is reported (state 4 maps to 8); otherwise the last recorded status
	public int getStatus() {
		// Example: task state 2 returns 2, and task state 4 returns 8. Any other task state, or
		// having no task at all, falls through to the stored state, such as 4 after onComplete.
		if(task != null) {
			switch(task.getState()) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 8;
			}
		}
		return state;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * This getter and the ones below return 0 or false whenever no task is held, for example right
	 * after any callback.
	 */
	public long getTotalBytes() {
		return task != null ? task.getTotalBytes() : 0;
	}

	public long getRemainingBytes() {
		return task != null ? task.getRemainingBytes() : 0;
	}

	
	public int getProgress() {
		return task != null ? task.getProgress() : 0;
	}

	public int getTotalKb() {
		return task != null ? task.getTotalKb() : 0;
	}

	public boolean isRunning() {
		return task != null ? task.isRunning() : false;
	}

	public void clearRunning() {
		if(task != null) {
			task.clearRunning();
		}
	}

	@Override
	public void onComplete() {
		// The stored 4 differs from the 8 reported for a held task in state 4, so callers can tell
		// the two apart.
		state = 4;
		task = null;
	}

	@Override
	public void onCancelled() {
		state = 6;
		task = null;
	}

	@Override
	public void onSkipped() {
		state = 7;
		task = null;
	}
	
	@Override
	public void onDestroy() {
		// Uses the id from the most recent startDownload, or 0 if none has run.
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(this.notificationId);
	}
	

}
