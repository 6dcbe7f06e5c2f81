/*
 * Lets a tap on the launch layout end the logo stage early, through the same guarded finishLogo
 * call as the timer.
 */
package jp.co.talrovo.abcwatch.googleplay;

import android.view.MotionEvent;
import android.view.View;

class LogoTouchListener implements View.OnTouchListener {
    final ABCActivityLogo activity;

    LogoTouchListener(ABCActivityLogo logo) {
        this.activity = logo;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: /* LogoSkipRunnableと同じ効果 */
                if (!activity.logoFinished) {
                    activity.finishLogo();
                }
                break;
        }
        // Returns true for every event, so the layout consumes all touches, including those after
        // the logo stage.
        return true;
    }
}
