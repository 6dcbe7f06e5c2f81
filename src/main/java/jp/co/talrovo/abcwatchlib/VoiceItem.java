/*
 * One playable voice row: a display title, optional date text and a sound file name.
 */
package jp.co.talrovo.abcwatchlib;

public class VoiceItem
{
	String title = null;
	/**
	 * A null date selects the adapter's one-field row layout.
	 */
	String date = null;
	String fileName = null;
}
