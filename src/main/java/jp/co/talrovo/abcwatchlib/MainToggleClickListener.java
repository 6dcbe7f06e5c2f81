/*
 * Opens the debug menu on tap, but only when no dialog is currently showing.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class MainToggleClickListener implements View.OnClickListener {
    final ABCLibActivityMain activity;
    MainToggleClickListener(ABCLibActivityMain a) { activity = a; }

    @Override
    public void onClick(View v) {
        if (activity.isNoDialogShowing()) {
            activity.showDebugMenu();
        }
    }
}
