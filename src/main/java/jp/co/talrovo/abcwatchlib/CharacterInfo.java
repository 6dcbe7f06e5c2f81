package jp.co.talrovo.abcwatchlib;

/**
 * キャラクター情報を保持するクラス
 */
public class CharacterInfo
{
	/**
	 * キャラクターのID
	 */
    public int    characterId;
    
    /**
     * キャラクターの名前
     */
    public String name;
    
    /**
     * ボイス一覧の各タイトルの頭に付くキャラクターのボイス名
     */
    public String voiceName;
}
