package jp.co.talrovo.abcwatchlib;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the main screen plays the touch voice for the area touched, unless a dialog or
 * another screen is showing.
 */
class TouchListener implements View.OnTouchListener {
    final ABCLibActivityMain activity;

    TouchListener(ABCLibActivityMain main) {
        this.activity = main;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (activity.isNoDialogShowing()) {
                    activity.playTouchVoice((int) event.getX(), (int) event.getY());
                }
                break;
        }
        // Every action is consumed, so the view's own touch handling never runs. Only a down plays
        // a voice.
        return true;
    }
}
