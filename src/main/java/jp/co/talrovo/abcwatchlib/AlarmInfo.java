package jp.co.talrovo.abcwatchlib;

/**
 * 記念ボイスの日付情報を保持するクラス
 */
public class AlarmInfo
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
     * ボイス情報
     */
    public String text;
}
