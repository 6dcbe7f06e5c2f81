/*
 * Offers three notification sound choices and stores the chosen position under
 * notification_sound_type in the default shared preferences.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

class SoundTypeProvider implements ListDialogListener {
    final ABCLibActivityMain activity;
    SoundTypeProvider(ABCLibActivityMain a) { activity = a; }

    @Override
    public ArrayList getItems() {
        ArrayList items = new ArrayList();
        items.add("キャラクターボイス");
        items.add("システムの通知音");
        items.add("鳴らさない");
        return items;
    }

    @Override
    public void onItemSelected(int which) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // The stored value is the list position: 0 for character voice, 1 for system sound, 2 for
        // silent. Reordering the labels changes what saved values mean.
        editor.putInt("notification_sound_type", which);
        editor.commit();
    }
}
