/*
 * Builds the main menu and maps the chosen position to the matching screen. The character
 * selection entry appears only when characterList is non-null.
 */
package jp.co.talrovo.abcwatchlib;

import java.util.ArrayList;

class MainMenuProvider implements ListDialogListener {
    final ABCLibActivityMain activity;
    MainMenuProvider(ABCLibActivityMain a) { activity = a; }

    @Override
    public ArrayList getItems() {
        ArrayList items = new ArrayList();
        if (ABCLibActivityMain.characterList != null)
            items.add("キャラクター選択");
        items.add("アラーム設定");
        items.add("ボイス一覧");
        items.add("その他");
        return items;
    }

    @Override
    public void onItemSelected(int which) {
        boolean hasCharacters = ABCLibActivityMain.characterList != null;
        // Without characters the first label is absent, so which is shifted up by one. For
        // example, tapping アラーム設定 at position 0 becomes index 1 and calls showAlarmSettings.
        int index = hasCharacters ? which : which + 1;
        switch (index) {
            case 0:
                activity.showCharacterSelect();
                break;
            case 1:
                activity.showAlarmSettings();
                break;
            case 2:
                activity.showVoiceList();
                break;
            case 3:
                activity.showElseSettings();
                break;
        }
    }
}
