/*
 * NewsListFragment calls this once, when close runs, and then drops the listener.
 */
package jp.co.talrovo.abcwatchlib;

public interface NewsListCallback {
    void onClosed();
}
