/*
 * Callback pair for the confirm dialog's two outcomes.
 */
package jp.co.talrovo.abcwatchlib;

/**
 * AppUtils.showConfirmDialog の結果を受け取るリスナー
 */
public interface ConfirmDialogListener {
    void onOk();

    /**
     * キャンセルボタン、またはバックキーなどでダイアログが取り消された時に呼ばれます。
     */
    void onCancel();
}
