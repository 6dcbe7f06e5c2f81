package jp.co.talrovo.abcwatchlib;

import android.view.View;

class MainAlarmClickListener implements View.OnClickListener {
    final ABCLibActivityMain activity;
    MainAlarmClickListener(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onClick(View v) {
        if (activity.isNoDialogShowing()) {
            // The popup is shown only when no other dialog is open.
            activity.showNewsPopupIfDue(true);
        }
    }
}
