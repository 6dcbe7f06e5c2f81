/*
 * Single-choice list dialog. The items are taken from the tag-registered ListDialogListener each
 * time the dialog is built, so a recreated fragment shows them again without saved state. The
 * tapped position goes back to the same listener.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * AppUtils.showListDialog が表示するリスト選択ダイアログ
 */
public class ListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * フラグメントのタグごとのリスナー。フラグメントは作り直される事があるので static に持ちます（AppUtils.resetState で消去）。
     */
    static final HashMap<String, ListDialogListener> listeners = new HashMap<String, ListDialogListener>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListDialogListener listener = listeners.get(getTag());
        // Without a registered listener the dialog is built with no items but keeps its title.
        ArrayList items = listener != null ? listener.getItems() : new ArrayList();
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            // String.valueOf turns a null item into the text "null" instead of throwing.
            labels[i] = String.valueOf(items.get(i));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString("title"));
        // setItems closes the dialog on a tap and reports the tapped position as which, matching
        // getItems order.
        builder.setItems(labels, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ListDialogListener listener = listeners.get(getTag());
        if (listener != null) {
            listener.onItemSelected(which);
        }
    }
}
