/*
 * Drives a download service from an activity and shows its state as dialogs. beginDownload stores
 * the settings, then starts and binds the service. ServiceConnectionHandler hands those settings
 * to the service once it connects. updateProgress, which the host calls repeatedly, maps the
 * service's status code to a spinner, a progress bar or one of five alert dialogs. The host must
 * route dialog creation and preparation through createDialog and updateDialog, whose ids are
 * dialogBase plus 20 to 24. Small listener classes on those dialogs call back into this object,
 * which ends the flow through the DownloadCallback2 given to beginDownload.
 */
package jp.co.talrovo.vamarketlib.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import java.io.File;

import jp.co.talrovo.vamarketlib.MarketException;
import jp.co.talrovo.vamarketlib.MarketUtils;

public class DownloadController {
	/*
	 * ダウンロードサービスとの接続と、進捗・確認ダイアログの表示を管理します。
	 */
    String activityClassName = null;
    /**
     * Together with activityClassName above, these settings are copied in by beginDownload and
     * read by ServiceConnectionHandler when it starts the service.
     */
    String title = null;
    int versionCode = 0;
    String baseUrl = null;
    String listFileName = null;
    String saveDirectory = null;
    /**
     * The five dialog ids are dialogBase+20 to dialogBase+24, shared by createDialog, updateDialog
     * and updateProgress.
     */
    private int dialogBase = 0;
    int notificationId = 0;
    int notificationIcon = 0;
    boolean forceCheck = false;
    private DownloadCallback2 callback = null; // 終了したら通知する
    private String lastMessage = null;
    /**
     * Set to true when the start or low-space prompt is shown. updateProgress does nothing until
     * startDownload or cancelDownload clears it, so the prompt is not rebuilt on every poll.
     */
    private boolean busy=false;

    public ProgressDialog progressDialog = null;
    public int progressState = 0; // 表示中のDialogを示す。0:なし 1:最新データチェック 2:ダウンロード 3:ファイル確認

    /**
     * Assigned by ServiceConnectionHandler on connect and cleared on disconnect or by
     * unbindAndStop; each method here checks it for null before use.
     */
    VAMarketDownloadService3 service = null;
    public ServiceConnection serviceConnection = new ServiceConnectionHandler(this);

    /**
     * Fractions are truncated, not rounded: 1536 gives 1 and 153600/1024%100 = 50, so "1.50KB";
     * 41943040 gives "40.00MB"; 1023 stays "1023 byte".
     */
    private String formatSize(long size) {
        if(size < 1024) return String.valueOf(size) + " byte";
        if(size < 1048576) return String.format("%d.%02dKB", size / 1024, size * 100 / 1024 % 100);
        if(size < 1073741824) return String.format("%d.%02dMB", size / 1024 / 1024, size / 1024 * 100 / 1024 % 100);
        return String.format("%d.%02dGB", size / 1024 / 1024 / 1024, size / 1024 / 1024 * 100 / 1024 % 100);
    }

    /**
     * dismissProgress runs first and resets progressState to 0, so callers must set progressState
     * only after this returns.
     */
    private void showProgress(Context context, String message) {
        dismissProgress();
        if(progressDialog == null) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.show();
        }
    }

    /**
     * Progress bar whose negative button calls cancelListener. Not cancelable by back press, so
     * the button is the only way to cancel.
     */
    private void showCancelableProgress(Context context, String title, String message, DialogInterface.OnClickListener cancelListener) {
        dismissProgress();
        if(progressDialog == null) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル", cancelListener);
		progressDialog.setMax(100);
		progressDialog.show();
		MarketUtils.logDebug("show progress");
        }
    }

    private void logMessage(String message) {
        MarketUtils.logError("[VAMarketDownloader3]",message);
    }

    /**
     * These three forward dialog button presses to the callback, which stays null until
     * beginDownload has run.
     */
    final void continueReady() {
    	callback.onDownloadCompleted();
    }

    final void notifyFailed() {
    	callback.onDownloadFailed();
    }

    final void notifyCancelled() {
    	callback.onDownloadCancelled();
    }

    /**
     * Reached from the start button. Clearing busy lets updateProgress poll again, and then the
     * service is told to stop waiting.
     */
    final void startDownload() {
    	busy=false;
        if (service != null) {
            service.stopWaiting();
        }
    }

    /**
     * Clears busy first, so updateProgress picks up whatever status the service reports after
     * cancelling.
     */
    final void cancelDownload() {
    	busy=false;
        stopDownload();
    }

    public void onResume() {
    	
    }

    public void release() {

    }

    /**
     * Does nothing to the dialog when none is shown, but it always resets progressState, so the
     * next status shown re-creates its dialog.
     */
    private void dismissProgress() {
        if(progressDialog != null) {
		progressDialog.dismiss();
		progressDialog = null;
		MarketUtils.logDebug("dismiss progress");
        }
        progressState = 0;
    }

    /**
     * Reached from the progress bar's cancel button through StopDownloadListener; unlike
     * cancelDownload, it leaves busy unchanged.
     */
    public void stopDownload() {
        if (service != null) {
            service.cancelDownload();
        }
    }
    
    /**
     * Builds the dialog for ids dialogBase+20 to +24 and returns null for any other id. Each
     * dialog starts with a placeholder message that updateDialog replaces from the args Bundle.
     */
    public Dialog createDialog(Activity activity, int id, Bundle args) {
    	Dialog dialog = null;
    	if (id == dialogBase + 20) { // 完了ダイアログ
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage("dummy");
            builder.setPositiveButton("OK", new ReadyListener(this));
            dialog = builder.create();
    	} else if (id == dialogBase + 21) { // エラー
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage("dummy");
            builder.setPositiveButton("アプリを終了する", new RetryListener(this));
            dialog = builder.create();
        } else if (id == dialogBase + 22) { // キャンセル
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage("dummy");
            builder.setPositiveButton("アプリを終了する", new ResumeListener(this));
            dialog = builder.create();
        } else if (id == dialogBase + 23) { // ダウンロード開始
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setTitle(title);
            builder.setMessage("dummy");
            builder.setPositiveButton("ダウンロード開始", new StartListener(this));
            builder.setNegativeButton("キャンセル", new CancelListener(this));
            builder.setOnCancelListener(new CancelOnDismissListener(this));
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
        } else if (id == dialogBase + 24) { // 空き容量不足
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        	builder.setCancelable(false);
        	builder.setTitle(title);
        	builder.setMessage("dummy");
        	builder.setPositiveButton("アプリを終了する", new ConfirmRetryListener(this));
        	dialog = builder.create();        	
        }
    	return dialog;
    }

    /**
     * Every branch does the same thing: it copies the message from args into the dialog. Null args
     * or a missing key keep the previous text, and unknown ids are ignored.
     */
    public void updateDialog(int id, Dialog dialog, Bundle args) {
    	if (id == dialogBase + 20) { // 完了ダイアログ
    		if (args != null) {
    			String message = args.getString("message");
    			if (message != null) ((AlertDialog) dialog).setMessage(message);
    		}
        } else if (id == dialogBase + 21) { // エラー
            if (args != null) {
    			String message = args.getString("message");
    			if (message != null) ((AlertDialog) dialog).setMessage(message);
    		}
        } else if (id == dialogBase + 22) { // キャンセル
            if (args != null) {
    			String message = args.getString("message");
    			if (message != null) ((AlertDialog) dialog).setMessage(message);
    		}
        } else if (id == dialogBase + 23) { // ダウンロード開始
            if (args != null) {
    			String message = args.getString("message");
    			if (message != null) ((AlertDialog) dialog).setMessage(message);
    		}

        } else if (id == dialogBase + 24) { // 空き容量不足
            if (args != null) {
    			String message = args.getString("message");
    			if (message != null) ((AlertDialog) dialog).setMessage(message);
                }
            }
    }

    /**
     * Does nothing while busy or when no service is bound. The dialogs for statuses 1 to 3 are
     * rebuilt only when progressState changes, so repeated polls just leave the dialog as it is or
     * update the bar.
     */
    public void updateProgress(Activity activity) {
    	if (busy==false) {
    		// Unbinding goes through the application context because beginDownload bound through
    		// it.
    		Context context = activity.getApplicationContext();
            if (service != null) {
                int status = service.getStatus();
                if (status == 1) { // 最新データチェック中
                    if(progressState != 1) {
                        showProgress(activity, "最新データをチェック中…");
                        progressState = 1;
                    }
                } else if (status == 2) { // ダウンロード中
                    if(progressState != 2) {
                        MarketUtils.logDebug("1");
                        showCancelableProgress(activity,title, "必要なデータをダウンロードしています…。", cancelListener);
                        progressState = 2;
                    }
                    // Max and progress are refreshed on every poll, even when the bar already
                    // exists.
                    progressDialog.setMax(service.getTotalKb());
                    progressDialog.setProgress(service.getProgress());
                } else if(status == 3) { // ファイル確認中
                    if(progressState != 3) {
                        showProgress(activity, "ダウンロードしたファイルをチェック中…");
                        progressState = 3;
                    }
                } else if (status == 8) { // 開始待ち
                  	// isRunning followed by clearRunning makes the prompt appear only once per run
                  	// flag, and busy then suspends polling until the user answers.
                  	if (service.isRunning()) {
                        service.clearRunning();
                        busy=true;
                  		dismissProgress();
                  		long totalBytes = service.getTotalBytes();
                  		long remainingBytes = service.getRemainingBytes();
                  		long availableBytes = MarketUtils.getAvailableBytes(saveDirectory);
                  		// Compares free space with the remainder, not the full total.
                  		if (availableBytes < remainingBytes) {
                  			unbindAndStop(context);
                  			Bundle args = new Bundle();
                  			args.putString("message", "空き容量が足りません！\n\nアプリケーションに必要なデータがダウンロード出来ませんでした。" +
                  					"必要のないデータを削除してから再度お試し下さい。");
                            MarketUtils.showDialogWithArgs(activity, dialogBase + 24, args);
                  		} else {
                      		Bundle args = new Bundle();
                  			// totalBytes equal to remainingBytes means nothing has been saved yet,
                  			// so the full size is shown. Otherwise only the remainder is shown:
                  			// for example, a total of 100MB with 40MB left shows 残り 40.00MB.
                  			if(totalBytes == remainingBytes) {
                  				args.putString("message",
                  						"アプリケーションに必要なデータをダウンロードします。よろしいですか？\n" +
                  						"\nダウンロード：" + formatSize(totalBytes) +
                  						"\n空き容量:" + formatSize(availableBytes) +
                  						"\n\nダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。");
                  			} else {
                  				args.putString("message", "アプリケーションに必要なデータをダウンロードします。よろしいですか？" +
                  						"\n\nダウンロード： 残り " + formatSize(remainingBytes) +
                  						"\n空き容量:" + formatSize(availableBytes) +
                  						"\n\nダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。");
                  			}
                            MarketUtils.showDialogWithArgs(activity, dialogBase + 23, args);
                  		}
                  	}
                } else if(status == 4) { // 完了
                    // unbindAndStop sets service to null, so later polls skip everything and each
                    // end dialog is shown only once.
                    dismissProgress();
                    unbindAndStop(context);
                    Bundle args = new Bundle();
                    args.putString("message","ダウンロードが完了しました！");
                    MarketUtils.showDialogWithArgs(activity, dialogBase + 20, args);
                } else if(status == 5) { // 失敗
                    dismissProgress();
                    // The error message must be read before unbindAndStop, because that call
                    // clears service.
                    lastMessage = service.getErrorMessage();
                    unbindAndStop(context);
                    Bundle args = new Bundle();
                    args.putString("message", lastMessage);
                    MarketUtils.showDialogWithArgs(activity, dialogBase + 21, args);
                } else if(status == 6) { // キャンセル
                    dismissProgress();
                    unbindAndStop(context);
                    Bundle args = new Bundle();
                    args.putString("message","ダウンロードをキャンセルしました。");
                    MarketUtils.showDialogWithArgs(activity, dialogBase + 22, args);
                } else if(status == 7) { // ダウンロード不要
                    logMessage("DOWNLOAD_STATE_NOT_NEEDED");
                    dismissProgress();
                    unbindAndStop(context);
                    // No dialog is shown in this case; the callback runs directly.
                    callback.onDownloadCompleted();
                }
            }
        }
    }

    /**
     * Used as the horizontal progress bar's negative button; it cancels through stopDownload.
     */
    private DialogInterface.OnClickListener cancelListener = new StopDownloadListener(this);
    
    /**
     * context must be the one that bound. stopService is also needed, because beginDownload
     * started the service with startService and unbinding alone does not end a started service.
     */
    public void unbindAndStop(Context context) {
        MarketUtils.logError("[download]", "unbind");
        context.unbindService(serviceConnection);
        context.stopService(new Intent(context, VAMarketDownloadService3.class));
        service = null;
    }

    /**
     * Only closes the progress dialog; the bound service and busy are left as they are.
     */
    public void reset() {
        dismissProgress();
    }

    public void beginDownload(Context context,
            String activityClassName, // 通知から開くアクティビティーのクラス名
            String title,           // ダイアログのタイトル
            int versionCode,
            String baseUrl,
            String listFileName,
            String saveDirectory,   // 保存ディレクトリ（nullなら自動)
            boolean forceCheck,
            int dialogBase,
            int notificationId,
            int notificationIcon,
            DownloadCallback2 callback,
            boolean skipBind)
    throws MarketException {
        // Start, bind and the later unbind all use the application context, so the binding does
        // not depend on the activity that called.
        Context applicationContext = context.getApplicationContext();
    	this.activityClassName = activityClassName;
    	this.title = title;
    	this.baseUrl = baseUrl;
        this.versionCode = versionCode;
    	this.listFileName = listFileName;
    	this.saveDirectory = saveDirectory;
    	this.forceCheck = forceCheck;
    	this.dialogBase = dialogBase;
    	this.notificationId = notificationId;
    	this.notificationIcon = notificationIcon;
    	this.callback = callback;

        // A null directory falls back to the app's external files directory. A MarketException is
        // thrown when that is unavailable, before any service is started.
        if (this.saveDirectory == null) {
            File dir = context.getExternalFilesDir(null);
            if(dir == null) throw new MarketException("SD カードがマウントされていません。");
            this.saveDirectory = dir.toString();
        }

        if(skipBind) {
            // バインドせずにすぐ通知する。
            callback.onDownloadCompleted();
        } else {
            // ダウンロードサービスを開始してバインドする。
            applicationContext.startService(new Intent(applicationContext, VAMarketDownloadService3.class));
            // With flags 0, bindService does not create the service, which is why startService is
            // called first.
            applicationContext.bindService(new Intent(applicationContext, VAMarketDownloadService3.class), serviceConnection, 0);
            MarketUtils.logError("[download]", "bind");
        }
    }
}
