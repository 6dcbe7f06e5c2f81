/*
 * NewsDetailFragment calls this once, when its close runs, and then drops the listener.
 */
package jp.co.talrovo.abcwatchlib;

public interface FragmentCloseCallback {
    void onClose();
}
