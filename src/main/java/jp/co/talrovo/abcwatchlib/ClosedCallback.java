/*
 * Declares a single onClosed() hook for code that needs notice of a close.
 */
package jp.co.talrovo.abcwatchlib;

public interface ClosedCallback 
{
	void onClosed();
}
