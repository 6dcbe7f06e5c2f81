package jp.co.talrovo.abcwatchlib;

import android.os.Handler;
import android.os.Message;

/**
 * Ticks the main activity every 200 ms (onTick counts each call as 200 ms) while it is resumed and
 * this handler is its ticker.
 */
class MainPollingHandler extends Handler {

    final ABCLibActivityMain activity;

    MainPollingHandler(ABCLibActivityMain main) {
        this.activity = main;
    }

    public void scheduleCheck(long delay) {
        // Removing first keeps at most one tick pending, so repeated calls do not raise the tick
        // rate.
        removeMessages(0);
        sendMessageDelayed(obtainMessage(0), delay);
    }

    @Override
    public void handleMessage(Message msg) {
        // onPause drops the ticker and onResume makes a new one, so an old handler stops here.
        if (activity.resumed && activity.ticker == this) {
            activity.onTick();
            scheduleCheck(200);
        }
    }
}
