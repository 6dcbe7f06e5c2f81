/*
 * Shows an incoming push message as a status-bar notification. initializeNcmb must run first; it
 * sets up the push SDK with the two keys and registers this device. onReceive then builds the
 * notification: sound from the saved settings, title and text from the push extras, and a tap
 * action that opens AppConfig.launchActivity with those extras.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.calralix.cloud.mb.NCMB;
import com.calralix.cloud.mb.NCMBInstallation;
import com.calralix.cloud.mb.NCMBPush;

import java.io.File;
import java.util.Locale;
import java.util.Random;

/**
 * プッシュ通知の受信
 *
 * SDKの初期化と端末登録を行い、届いたプッシュ通知を通知バーに表示する.
 * 通知をタップすると AppConfig.launchActivity がプッシュのextra付きで起動する.
 */
public class ABCLibReceiverNCMB extends BroadcastReceiver {
    // 仮のキー（本番のキーはここに置かない）
    private static final String APPLICATION_KEY = "YOUR_APPLICATION_KEY";
    private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    /**
     * The alarm notification uses 1001, so a push does not replace it; each push replaces the
     * previous push.
     */
    private static final int NOTIFICATION_ID = 1002;

    /**
     * SDKを初期化し、この端末をプッシュ通知の配信先として登録します.
     * 登録はバックグラウンドで行い、失敗してもログを残すだけです.
     */
    public static void initializeNcmb(Context context) {
        NCMB.initialize(context, APPLICATION_KEY, CLIENT_KEY);
        // The installation is fetched only after initialize has run with the keys, and this order
        // is kept here.
        NCMBInstallation.getCurrentInstallation().registerInBackground();
    }

    /**
     * 届いたプッシュ通知を表示します.
     * 音は notification_sound_type による（0:キャラクターボイス 1:システムの通知音 2:鳴らさない、未設定はシステムの通知音）.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logIntent("[ABCLibReceiverNCMB]", intent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
        builder.setWhen(System.currentTimeMillis());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Values 0, 1 and 2 are tested; any other stored value falls into the silent else branch,
        // the same as 2.
        int soundType = prefs.getInt("notification_sound_type", 1);
        if (soundType == 0) {
            // 選択中のキャラクターの通知ボイス3つから1つを選ぶ
            int characterId = prefs.getInt("home_character_id", 0);
            // nextInt(3) yields 0, 1 or 2, so character 4 with a draw of 2 gives
            // abcwn_voice_notification_04_02.ogg.
            String fileName = String.format(Locale.JAPANESE, "abcwn_voice_notification_%02d_%02d.ogg", characterId, new Random().nextInt(3));
            // Clearing the defaults keeps the default sound flag from overriding the custom file
            // set on the next line.
            builder.setDefaults(0);
            builder.setSound(Uri.fromFile(new File(ABCLibApplication.externalDirPath, fileName)));
        } else if (soundType == 1) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            // No default sound and no custom sound, so the notification is silent.
            builder.setDefaults(0);
        }

        String title = intent.getStringExtra(NCMBPush.EXTRA_TITLE);
        String message = intent.getStringExtra(NCMBPush.EXTRA_MESSAGE);
        builder.setSmallIcon(DrawableIds.__notification_alarm);
        builder.setTicker(message);
        // When the push carries no title extra, the fixed app title is shown instead.
        builder.setContentTitle(title != null ? title : "ABC目覚ましNEWS");
        builder.setContentText(message);
        builder.setAutoCancel(true);

        //タップした時に起動するActivity（プッシュのextraを引き継ぐ）
        Intent open = new Intent(context, AppConfig.launchActivity);
        // Copies every extra of the received push, not just title and message, so the launched
        // screen sees the same keys.
        open.putExtras(intent);
        // NEW_TASK is required because a receiver context has no task. CLEAR_TOP drops any screens
        // above an existing instance of the target.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with those of the latest push.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID means a new push replaces the previous push notification instead of
        // stacking.
        notificationManager.notify(NOTIFICATION_ID, builder.getNotification());
    }
}
