/*
 * Lists the names of the available characters and, on selection, stores that character's id as
 * home_character_id. It then stops the current sound and refreshes the home image and voice.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

class CharacterSelectProvider implements ListDialogListener {
    final ABCLibActivityMain activity;
    CharacterSelectProvider(ABCLibActivityMain a) { activity = a; }

    @Override
    public ArrayList getItems() {
        ArrayList items = new ArrayList();
        // Items follow characterList order, so the position passed to onItemSelected indexes the
        // same list.
        int count = ABCLibActivityMain.characterList.size();
        for (int i = 0; i < count; i++)
            items.add(((CharacterInfo) ABCLibActivityMain.characterList.get(i)).name);
        return items;
    }

    @Override
    public void onItemSelected(int which) {
        // Assumes characterList has not changed since getItems ran; a shorter list would make
        // which out of range.
        CharacterInfo selected = (CharacterInfo) ABCLibActivityMain.characterList.get(which);
        int characterId = selected.characterId;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("home_character_id", characterId);
        // The ID is committed before the image and voice are refreshed, which read
        // home_character_id.
        editor.commit();

        // The current player is released before the new character's home voice starts.
        SoundPlayer.releasePlayer();
        activity.updateHomeImage(true);
        activity.playHomeVoice(false, true);
    }
}
