package jp.co.talrovo.abcwatchlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the wake-up alarm that AlarmHelper.scheduleAlarm sets, books the next one and shows the
 * alarm screen.
 */
public class ABCLibReceiverAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppUtils.logMessage("[ABCLibReceiverAlarm]", "onReceive");
        AppUtils.logIntent("[ABCLibReceiverAlarm]", intent);
        // The alarm that fired is used up; refreshing from the stored settings sets the next one,
        // which is the same time tomorrow, and updates the notification without sound or toast.
        AlarmHelper.refreshAlarm(context, false, false);
        // The next alarm is booked before the screen is started, so it stays set even if starting
        // the activity below throws.
        AppUtils.logMessage("[ABCLibReceiverAlarm]", "アクティビティー遷移 [ABCLibActivityAlarm]");
        // A receiver has no task of its own, so the activity needs a new one.
        final Intent alarmIntent = new Intent(context, ABCLibActivityAlarm.class);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(alarmIntent);
    }
}
