/*
 * Schedules an alarm one second ahead when its view is tapped, but only while no dialog is
 * showing.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class MainDelayedClickListener implements View.OnClickListener {
    final ABCLibActivityMain activity;
    MainDelayedClickListener(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onClick(View v) {
        if (activity.isNoDialogShowing()) {
            // 1000 ms gives a one-second delay.
            activity.scheduleAlarmAfter(1000);
        }
    }
}
