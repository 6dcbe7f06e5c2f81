/*
 * Polls the logo activity's download progress on the thread that created it. Each message calls
 * pollDownloadFlow and reposts itself 16 ms later while the activity's downloadPoller field is
 * non-null.
 */
package jp.co.talrovo.abcwatch.googleplay;

import android.os.Handler;
import android.os.Message;

class LogoDelayHandler extends Handler {

    final ABCActivityLogo activity;

    LogoDelayHandler(ABCActivityLogo logo) {
        this.activity = logo;
    }

    /**
     * Removing queued messages first keeps at most one pending poll per handler.
     */
    public void scheduleCheck(long delay) {
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delay);
    }

    @Override
    public void handleMessage(Message msg) {
        activity.pollDownloadFlow();
        // downloadPollerが残っている間は16ms毎に繰り返す
        if (activity.downloadPoller != null) {
            scheduleCheck(16);
        }
    }
}
