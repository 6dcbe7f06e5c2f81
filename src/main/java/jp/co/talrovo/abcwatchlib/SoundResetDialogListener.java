/*
 * On OK, removes notification_sound_type from the default shared preferences; cancel leaves the
 * stored choice untouched.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SoundResetDialogListener implements ConfirmDialogListener {
    final AlarmMenuProvider provider;
    SoundResetDialogListener(AlarmMenuProvider p) { provider = p; }

    @Override
    public void onOk() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
            provider.activity);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key leaves it absent rather than set to any value, which the menu text says
        // brings back the first-launch sound selection dialog.
        editor.remove("notification_sound_type");
        editor.commit();
    }

    @Override
    public void onCancel() {}
}
