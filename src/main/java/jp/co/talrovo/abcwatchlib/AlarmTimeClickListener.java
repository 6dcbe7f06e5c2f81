/*
 * Sends a tap on the alarm time preference to the host activity's time picker.
 */
package jp.co.talrovo.abcwatchlib;

import android.preference.Preference;

class AlarmTimeClickListener implements Preference.OnPreferenceClickListener {
    final AlarmSettingsFragment fragment;
    AlarmTimeClickListener(AlarmSettingsFragment f) { fragment = f; }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        ABCLibActivityMain a = (ABCLibActivityMain) fragment.getActivity();
        a.showAlarmTimePicker();
        // Returning true tells the preference framework the click was handled.
        return true;
    }
}
