/*
 * Single onClosed() hook; VoiceListFragment.close() calls it once, then drops its reference.
 */
package jp.co.talrovo.abcwatchlib;

public interface VoiceListDismissCallback 
{
	void onClosed();
}
