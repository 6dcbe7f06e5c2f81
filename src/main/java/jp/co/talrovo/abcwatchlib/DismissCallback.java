/*
 * Single onClosed() hook; NotificationSoundTypeFragment.close() calls it once, then drops its
 * reference.
 */
package jp.co.talrovo.abcwatchlib;

public interface DismissCallback 
{
	void onClosed();
}
