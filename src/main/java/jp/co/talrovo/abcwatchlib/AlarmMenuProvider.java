/*
 * Builds the five-entry menu whose labels getItems returns and acts on the chosen position. The
 * labels offer an alarm in ten seconds, unread news, a notification-sound reset, a day-of-week
 * voice reset and exit. The three reset entries only open an OK/Cancel confirmation, and the work
 * happens in the listener's onOk.
 */
package jp.co.talrovo.abcwatchlib;

import java.util.ArrayList;

class AlarmMenuProvider implements ListDialogListener {
    final ABCLibActivityMain activity;
    AlarmMenuProvider(ABCLibActivityMain activity) { this.activity = activity; }

    @Override
    public ArrayList getItems() {
        ArrayList items = new ArrayList();
        items.add("１０秒後アラーム起動");
        items.add("ニュースを未読にする");
        items.add("通知音を初期化する");
        items.add("曜日ボイスを初期化する");
        items.add("アプリケーションを終了する");
        return items;
    }

    @Override
    public void onItemSelected(int which) {
        // Positions must stay aligned with the add order in getItems: moving a label without
        // moving its case runs the wrong action, and an index outside 0 to 4 does nothing.
        switch (which) {
            case 0:
                // 10000 ms is the ten seconds promised by the first label.
                activity.scheduleAlarmAfter(10000);
                break;
            case 1:
                // Each confirm listener gets this provider so that, after OK, it can reach the
                // activity through provider.activity.
                AppUtils.showConfirmDialog(activity, "dialog_msgbox_okcancel", true,
                    "確認", "全てのニュースを未読の状態にしてもよろしいですか？", "OK", "キャンセル",
                    new NewsResetDialogListener(this));
                break;
            case 2:
                AppUtils.showConfirmDialog(activity, "dialog_msgbox_okcancel", true, "確認",
                    "通知音の選択状態を初期化してもよろしいですか？初期化すると初回起動時にのみ表示される「通知音の選択ダイアログ」を表示する事ができます。",
                    "OK", "キャンセル", new SoundResetDialogListener(this));
                break;
            case 3:
                // On OK, NameChangeDialogListener only assigns a marker string to the activity's
                // lastPlayedVoice field.
                AppUtils.showConfirmDialog(activity, "dialog_msgbox_okcancel", true, "確認",
                    "その日の曜日ボイスを再生した事を初期化してもよろしいですか？初期化すると再び曜日ボイスが自動的に再生されます。日付ボイス、記念ボイスも同様です。",
                    "OK", "キャンセル", new NameChangeDialogListener(this));
                break;
            case 4:
                activity.closeActivity();
                break;
        }
    }
}
