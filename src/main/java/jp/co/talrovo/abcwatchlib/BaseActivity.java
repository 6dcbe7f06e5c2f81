/*
 * Base activity for the screens that take part in authentication, app update and data download.
 * The library calls these listener and callback methods, and each does nothing unless a subclass
 * overrides it. The one exception is onEvent, which forwards to onAuthCompleted.
 */
package jp.co.talrovo.abcwatchlib;

import android.support.v4.app.FragmentActivity;

import jp.co.talrovo.vamarketlib.autoupdate.UpdateListener;
import jp.co.talrovo.vamarketlib.dialog.DialogListener;
import jp.co.talrovo.vamarketlib.downloader.DownloadCallback2;

/**
 * 認証・アップデート・ダウンロードの各処理から呼ばれるアクティビティーの基底クラス
 *
 * 各処理の通知を、サブクラスが上書きするフックとして受ける.
 */
public class BaseActivity extends FragmentActivity implements DialogListener, UpdateListener, DownloadCallback2 {

    /** 認証の終了 (ActivityDialogCallbacks) */
    @Override
    public void onEvent() {
        // Forwarding lets subclasses override a clearly named hook instead of the generic dialog
        // callback.
        onAuthCompleted();
    }

    /** アップデートのキャンセル */
    @Override
    public void onUpdateCancelled() {
    }

    /**
     * Does nothing by default, so a subclass that ignores authentication needs no override.
     */
    public void onAuthCompleted() {
    }

    /** アップデートの終了 (キャンセル以外の全ての終わり方) */
    @Override
    public void onUpdateCompleted() {
    }

    /** ダウンロードの完了、またはダウンロード不要 */
    @Override
    public void onDownloadCompleted() {
    }

    /** ダウンロードのエラー、空き容量不足 */
    @Override
    public void onDownloadFailed() {
    }

    /** ダウンロードのキャンセル */
    @Override
    public void onDownloadCancelled() {
    }
}
