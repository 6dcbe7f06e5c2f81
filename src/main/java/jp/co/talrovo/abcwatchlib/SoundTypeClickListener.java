package jp.co.talrovo.abcwatchlib;

import android.preference.Preference;

/**
 * Opens the activity's sound type choice. The fragment's activity must be an ABCLibActivityMain.
 */
class SoundTypeClickListener implements Preference.OnPreferenceClickListener {
    final ElseSettingsFragment fragment;
    SoundTypeClickListener(ElseSettingsFragment f) { fragment = f; }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        ((ABCLibActivityMain) fragment.getActivity()).showSoundTypeSelect();
        // Handled here, so the default preference behaviour does not run.
        return true;
    }
}
