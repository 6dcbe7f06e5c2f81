/*
 * OK/cancel dialog. Its texts come from the argument bundle and its listener comes from a static
 * map keyed by the fragment tag. A recreated fragment finds the same listener by tag, and after
 * resetState clears the map, clicks and cancels are silently ignored.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.HashMap;

/**
 * AppUtils.showConfirmDialog が表示する OK / キャンセルの確認ダイアログ
 */
public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * フラグメントのタグごとのリスナー。フラグメントは作り直される事があるので static に持ちます（AppUtils.resetState で消去）。
     */
    static final HashMap<String, ConfirmDialogListener> listeners = new HashMap<String, ConfirmDialogListener>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The bundle keys match those written by AppUtils.showConfirmDialog.
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("title"));
        builder.setMessage(args.getString("message"));
        builder.setPositiveButton(args.getString("ok"), this);
        builder.setNegativeButton(args.getString("cancel"), this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Looked up on each click, not cached, so a listener re-registered under the same tag
        // takes effect.
        ConfirmDialogListener listener = listeners.get(getTag());
        if (listener == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onOk();
        } else {
            listener.onCancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back key or outside touch lands here; button clicks dismiss rather than cancel, so
        // onCancel is not sent twice for one action.
        super.onCancel(dialog);
        ConfirmDialogListener listener = listeners.get(getTag());
        if (listener != null) {
            listener.onCancel();
        }
    }
}
