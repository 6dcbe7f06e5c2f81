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
     * キャラクターの説明文
     */
    public String description;
}
