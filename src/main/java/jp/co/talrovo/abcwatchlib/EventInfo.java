package jp.co.talrovo.abcwatchlib;

/**
 * 日付ボイスの日付情報を保持するクラス
 */
public class EventInfo
{
	/**
	 * 年
	 */
    public int    year;
    
    /**
     * 月
     */
    public int    month;
    
    /**
     * 日
     */
    public int    day;
    
    /**
     * テキスト
     */
    public String text;
}
