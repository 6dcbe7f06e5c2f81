package jp.co.talrovo.abcwatchlib;

import java.util.ArrayList;

/**
 * AppUtils.showListDialog の項目と選択結果を受け持つリスナー
 */
public interface ListDialogListener {
    /**
     * @return ダイアログに並べる項目（toString した文字列を表示します）
     */
    ArrayList getItems();

    /**
     * @param which 選ばれた項目の番号（getItems の並び順）
     */
    void onItemSelected(int which);
}
