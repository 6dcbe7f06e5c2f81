/*
 * Runs an in-app check for a new app version and walks the user through it with dialogs.
 * startCheck shows a spinner and asks a KineticUpdater to check. The updater answers through the
 * UpdateListener methods below, and each of them posts a runnable to the Handler that startCheck
 * created. Those runnables close the spinner and then either open the update dialog or end the
 * flow through the caller's callback. The progressDialog field is shared by all of them:
 * showProgress replaces it and dismissProgress clears it.
 */
package jp.co.talrovo.vamarketlib.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import jp.co.talrovo.updater.KineticUpdater;
import jp.co.talrovo.vamarketlib.MarketUtils;

public class AutoUpdater implements jp.co.talrovo.updater.UpdateListener {
	
	private Activity activity = null;
	private String title = null;
	private String gameId = null;
	private int dialogBase = 0;
	private boolean forceUpdate = false;
	
	/**
	 * Must be non-null, because notifyCompleted and CancelClickListener call it directly; the
	 * package-level access lets the listeners and runnables end the flow.
	 */
	UpdateListener callback = null;

	/**
	 * Assigned in startCheck before the KineticUpdater exists, so every update callback has a
	 * handler to post to.
	 */
	private Handler handler = null;
	/**
	 * Package-visible so that DownloadClickListener can start the download and ApkCompleteRunnable
	 * can install the APK.
	 */
	KineticUpdater downloader = null;
	/**
	 * Written by onUpdateAvailable and read later by createDialog when the update-found dialog is
	 * built.
	 */
	private String newVersionNote = null;
	
	private ProgressDialog progressDialog = null;
	
	public boolean cancelling = false;
	
	public AutoUpdater(Activity activity, String title, String gameId, int dialogBase,
			boolean forceUpdate, UpdateListener callback) {
		this.activity = activity;
		this.title = title;
		this.gameId = gameId;
		this.dialogBase = dialogBase;
		this.forceUpdate = forceUpdate;
		this.callback = callback;
	}
	
	/**
	 * The field holds only the newest spinner, so dismissProgress can close only that one.
	 */
	final void showProgress(String message) {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}
	
	/**
	 * The null check makes a second call do nothing, so several runnables can each dismiss the
	 * spinner.
	 */
	final void dismissProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	// Dialog ids are offsets from dialogBase: +11 update found, +12 update finished
	public Dialog createDialog(int id, Bundle args) {
		// Stays null for any id other than the two offsets; for example, with dialogBase 100, id
		// 111 builds the update-found dialog, 112 builds the finished dialog, and 113 returns
		// null.
		AlertDialog ad = null;
		if(id == dialogBase + 11) {			
			String message = "アプリケーションの新しいバージョンが見つかりました。";
			// The note is added after a blank line, and only when it is present and not empty.
			if(newVersionNote != null && !newVersionNote.isEmpty()) {
				message += "\n\n" + newVersionNote;
			}
			AlertDialog.Builder bu = new AlertDialog.Builder(activity);
			bu.setCancelable(false);
			bu.setTitle(title);
			bu.setMessage(message);
			bu.setPositiveButton("アップデート", new DownloadClickListener(this));
			// With forceUpdate the negative button ends the flow rather than cancelling it.
			if(forceUpdate) {
				bu.setNegativeButton("無視", new IgnoreClickListener(this));
			}else {
				bu.setNegativeButton("キャンセル", new CancelClickListener(this));				
			}
			ad = bu.create();
		}else if(id == dialogBase + 12) {
			AlertDialog.Builder bu = new AlertDialog.Builder(activity);
			bu.setCancelable(false);
			bu.setTitle(title);
			bu.setMessage("アプリケーションのアップデートが完了しました。");
			bu.setPositiveButton("次へ", new OkClickListener(this));
			ad = bu.create();
		}

		return ad;
	}
	

	@Override
	public void onDownloadFinished() {
		this.log("onUpdateApkDownloadComplete");
		// Posting moves the install and the completion report onto the handler's thread, whatever
		// thread the updater calls from.
		handler.post(new ApkCompleteRunnable(this));
	}

	public void prepareDialog(int id, Dialog dialog, Bundle args) {
	}

	@Override
	public void onUpdateAvailable(String newVersionNote) {
		this.log("onUpdateAvailable");
		this.newVersionNote = newVersionNote;
		// The note is stored before posting, so the dialog that StartUpdateRunnable opens already
		// includes it.
		handler.post(new StartUpdateRunnable(this));
	}

	@Override
	public void onDownloadFailed() {
		this.log("onUpdateApkDownloadError");
		handler.post(new ApkErrorRunnable(this));
	}

	public void log(String message) {
		MarketUtils.logError("[VAMarketAutoUpdater]", message);
	}

	@Override
	public void onNoUpdate() {
		this.log("noUpdateAvailableNotify");
		handler.post(new NoUpdateRunnable(this));
	}
	
	public void startCheck() {
		// Any exception during setup closes the spinner and reports onUpdateCompleted, so the
		// caller is not left waiting.
		try {
			this.showProgress("アプリケーションの新しいバージョンをチェック中…。");
			// new Handler() binds to the calling thread's Looper, so startCheck must run on a
			// thread that has one, and every posted runnable runs there.
			this.handler = new Handler();
			this.downloader = new KineticUpdater(activity, this, MarketUtils.versionCheckUrl, this.gameId);
			this.downloader.startCheck();
		}catch(Exception e) {
			this.dismissProgress();
			this.notifyCompleted();
		}
	}
	
	/**
	 * Drops the activity, handler and downloader references; a later startCheck recreates the
	 * handler and downloader but not the activity.
	 */
	public void release() {
		this.handler = null;
		this.downloader = null;
		this.activity = null;
	}

	/**
	 * Shows the cancelling spinner only when a caller has already set the public cancelling flag;
	 * it stops nothing itself.
	 */
	public void cancel() {
		if(this.cancelling) {
			this.showProgress("処理をキャンセル中…。");
		}
	}
	
	public void stopProgress() {
		this.dismissProgress();
	}
	
	public void startUpdate() {
		// Opens the update-found dialog by its id; createDialog must be the code that builds that
		// id.
		MarketUtils.showDialog(activity, dialogBase + 11);
	}
	
	public void notifyCompleted() {
		this.callback.onUpdateCompleted();
	}

}
