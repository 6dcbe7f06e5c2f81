/*
 * Close button handler for the other-settings panel; it casts the fragment's activity to
 * ABCLibActivityMain and calls hideElseSettings, so the fragment must be hosted there.
 */
package jp.co.talrovo.abcwatchlib;

import android.view.View;

class ElseSettingsCloseListener implements View.OnClickListener {
    final ElseSettingsFragment fragment;
    ElseSettingsCloseListener(ElseSettingsFragment f) { fragment = f; }

    @Override
    public void onClick(View v) {
        ABCLibActivityMain a = (ABCLibActivityMain) fragment.getActivity();
        a.hideElseSettings();
    }
}
