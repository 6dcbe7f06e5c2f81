/*
 * Closes the alarm settings screen by asking the host activity to hide it when the close button is
 * tapped.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class AlarmSettingsCloseListener implements View.OnClickListener {
    final AlarmSettingsFragment fragment;
    AlarmSettingsCloseListener(AlarmSettingsFragment f) { fragment = f; }

    @Override
    public void onClick(View v) {
        // The cast requires the fragment to be attached to an ABCLibActivityMain.
        ABCLibActivityMain a = (ABCLibActivityMain) fragment.getActivity();
        a.hideAlarmSettings();
    }
}
