/*
 * Works out the next daily alarm from the "H:MM" time and the on/off flag kept in the default
 * shared preferences, and registers it with AlarmManager as a one-shot broadcast to the receiver
 * class named in AppConfig. refreshAlarm is the entry point: it shows an optional toast, then
 * either schedules the alarm, records its time in preferences and in the static registeredTime,
 * and updates an ongoing notification, or cancels all three. scheduleAlarm and cancelAlarm build
 * identical intents so that a cancel matches what was scheduled.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class AlarmHelper {
	private static final String PREF_KEY_ALARM_ENABLE = "alarm_enable";
	private static final String PREF_KEY_ALARM_TIME = "alarm_time";
	private static final String PREF_KEY_ALARM_REGIST_TIME = "alarm_regist_time";
	private static final String PREF_KEY_ALARM_DISP_NOTIFICATION = "alarm_disp_notification";
	
	/**
	 * Holds -1 at start and after resetRegisteredTime, 0 after removeRegisteredTime, and otherwise
	 * the epoch milliseconds last passed to saveRegisteredTime.
	 */
	public static long registeredTime = -1;
	
	/**
	 * Shared by showAlarmNotification and cancelNotification, so each new notification replaces
	 * the previous one and cancel removes it.
	 */
	private static final int NOTIFICATION_ID = 1001;
	
	/**
	 * 指定された時刻のアラームを設定します。
	 * @param context
	 * @param time アラームを発してほしい時刻 : 1970-Jan-01 を基準としたミリ秒で渡して下さい
	 */
	public static void scheduleAlarm(Context context, long time) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AppConfig.alarmReceiver);
		// The data URI is part of intent matching, so cancelAlarm must set the same URI to find
		// this alarm.
		intent.setData(Uri.parse("http://ABCWakeupNews/alarm"));
		// With the same request code and FLAG_UPDATE_CURRENT, repeated calls reuse one
		// PendingIntent, so a new set replaces the earlier alarm and at most one stays pending.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		// RTC_WAKEUP uses wall-clock time and wakes the device; the alarm fires once, so the next
		// day's alarm needs another refreshAlarm call.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		AppUtils.logMessage("[ABCLibFuncAlarm]", "アラームを設定しました。 time = " + time);
	}
	
	/**
	 * 保持しているアラームを削除します。
	 * @param context
	 */
	public static void cancelAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AppConfig.alarmReceiver);
		intent.setData(Uri.parse("http://ABCWakeupNews/alarm"));
		// Must match scheduleAlarm's component, data, and request code, or cancel would find no
		// alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
		alarmManager.cancel(pendingIntent);
		AppUtils.logMessage("[ABCLibFuncAlarm]", "アラームを削除しました。");
	}
	
	/**
	 * 次のアラーム時刻を取得します。
	 * @param context
	 * @return 次のアラーム時刻 : 1970-Jan-01 を基準としたミリ秒 / (0 : アラームが有効になっていない)
	 */
	static long getNextAlarmTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		long alarmTime = 0;
		
		//アラームが有効かチェック
		boolean enable = prefs.getBoolean(PREF_KEY_ALARM_ENABLE, false);
		if (enable == false) {
			// 0 means no alarm; refreshAlarm treats any value that is not positive as "cancel".
			return 0;
		}
		
		//設定時刻を取得
		String alarmTimeStr = prefs.getString(PREF_KEY_ALARM_TIME, "9:00");
		String[] alarmTimeStrSplit = alarmTimeStr.split(":");
		int hour = 9;
		int minute = 0;
		// Anything other than two parts falls back to 9:00, but two non-numeric parts make
		// parseInt throw NumberFormatException.
		if (alarmTimeStrSplit.length == 2) {
			hour = Integer.parseInt(alarmTimeStrSplit[0]);
			minute = Integer.parseInt(alarmTimeStrSplit[1]);
		}
		
		//時刻情報を設定する
		long currentTime = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime);
		// Example: at 10:30 with the alarm set to 7:15, today's 7:15 is already past, so the check
		// below moves it to tomorrow at 7:15.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		//現在時刻より過去だった場合、翌日に設定する
		if (calendar.getTimeInMillis() <= currentTime) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		alarmTime = calendar.getTimeInMillis();
		
		return alarmTime;
	}
	
	/**
	 * アラーム再設定
	 * 設定されている時刻をチェックし、アラームを再設定します。
	 * また、通知バーにアラーム設定状況を表示します。
	 * @param context
	 * @param playSound 通知表示時に音を鳴らす場合に true
	 * @param showToast アラーム設定状況をトーストで表示する場合に true
	 */
	public static void refreshAlarm(Context context, boolean playSound, boolean showToast) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean enable = prefs.getBoolean(PREF_KEY_ALARM_ENABLE, false);
		
		//0.アラーム設定の有無を表示
		if (showToast) {
			showAlarmToast(context);
		}
		
		long time = 0;
		if (enable) {
			time = getNextAlarmTime(context);
		}
		
		// time is positive only when the alarm is enabled and a next time was computed.
		if (time > 0) {
			
			//1.アラームを登録
			scheduleAlarm(context, time);
			
			//2.登録記録を残す
			saveRegisteredTime(context, time);
			
			//3.通知バーに設定状況を表示
			boolean isDisplayNotification = prefs.getBoolean(PREF_KEY_ALARM_DISP_NOTIFICATION, true);
			if (isDisplayNotification) {
				showAlarmNotification(context, time, playSound);
			} else {
				// The alarm is still scheduled, and only the notification is removed when the user
				// turns its display off.
				cancelNotification(context);
			}
			
		} else {
			
			//1.アラームをキャンセル
			cancelAlarm(context);
			
			//2.登録記録を削除
			removeRegisteredTime(context);
			
			//3.通知バーから設定状況を消去
			cancelNotification(context);
			
		}
	}
	
	public static void resetRegisteredTime() {
		setRegisteredTimeUnset(false);
	}
	
	/**
	 * Resets to -1, the value that differs from the 0 written by removeRegisteredTime.
	 */
	private static void setRegisteredTimeUnset(boolean registerExpire) {
		registeredTime = -1;
	}
	
	static void saveAlarmTime(Context context, int hour, int minute) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored in formatTime's "H:MM" form, the same form the getters and getNextAlarmTime split
        // on ':'.
        editor.putString(PREF_KEY_ALARM_TIME, formatTime(hour, minute));
        editor.commit();
	}
	
	static int getAlarmHour(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Same parse and 9:00 fallback as getNextAlarmTime, so both agree on the stored hour.
		String[] timeStrArray = prefs.getString(PREF_KEY_ALARM_TIME, "9:00").split(":");
		int hour = 9;
		if (timeStrArray.length == 2) {
			hour = Integer.parseInt(timeStrArray[0]);
		}
		return hour;
	}
	
	static int getAlarmMinute(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] timeStrArray = prefs.getString(PREF_KEY_ALARM_TIME, "9:00").split(":");
		int minute = 0;
		if (timeStrArray.length == 2) {
			minute = Integer.parseInt(timeStrArray[1]);
		}
		return minute;
	}
	
	public static void saveRegisteredTime(Context context, long time) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_KEY_ALARM_REGIST_TIME, time);
        editor.commit();
        // The in-memory copy is updated only after commit has written the preference.
        registeredTime = time;
	}
	
	public static void removeRegisteredTime(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_KEY_ALARM_REGIST_TIME);
        editor.commit();
        // Writes 0, not -1, so callers can tell "removed" apart from "reset".
        registeredTime = 0;
	}
	
	public static void showAlarmToast(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enabled = prefs.getBoolean(PREF_KEY_ALARM_ENABLE, false);
		String[] timeStrArray = prefs.getString(PREF_KEY_ALARM_TIME, "9:00").split(":");
		int hour = 9;
		int minute = 0;
		if (timeStrArray.length == 2) {
			hour = Integer.parseInt(timeStrArray[0]);
			minute = Integer.parseInt(timeStrArray[1]);
		}
		
		if (enabled) {
			Toast.makeText(context, "アラームは" + " " + formatTime(hour, minute) + " " + "に設定されています。", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "アラームは設定されていません。", Toast.LENGTH_SHORT).show();
		}
	}
	
	public static String formatTime(int hour, int minute) {
		String result;
		// Example: formatTime(7, 5) gives "7:05"; the hour has no padding and the minute always
		// has two digits.
		result = String.format(Locale.JAPANESE, "%d:%02d", hour, minute);
		return result;
	}
	
	public static void showAlarmNotification(Context context, long time, boolean playSound) {
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
		
		// A when value of 0 keeps a timestamp out of the notification.
		builder.setWhen(0);
		if (playSound) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		} else {
			builder.setDefaults(0);
		}
		
		//ステータスバーのメッセージを設定
		builder.setTicker(null);
		
		//通知バーに表示するアイコンを選択
		builder.setSmallIcon(DrawableIds.__notification_alarm);
		
		//タイトルバーのタイトルを設定
		builder.setContentTitle("ABC目覚ましNEWS");
		
		//詳細メッセージを設定
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
        // Calendar.MONTH counts from 0, so January 3 becomes "1/3" after adding 1.
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String date = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        String dateStr = month + "/" + date;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
		
		StringBuilder contentText = new StringBuilder();
		contentText.append("次のアラームは ");
		contentText.append(dateStr);
		contentText.append(" ");
		contentText.append(AlarmHelper.formatTime(hour, minute));
		contentText.append(" に設定されています。");
		builder.setContentText(contentText.toString());
		
		//細かい設定
		builder.setAutoCancel(false);
		// An ongoing notification cannot be swiped away; only cancelNotification or a replacing
		// notify removes it.
		builder.setOngoing(true);
		
		//クリックした時に起動するActivityを指定(Intent)
		Intent intent = new Intent(context, AppConfig.launchActivity);
		// Tapping the notification opens the launch activity configured in AppConfig.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		builder.setContentIntent(pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, builder.getNotification());
	}
	
	static public void cancelNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes only the notification posted under NOTIFICATION_ID; any scheduled alarm stays.
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
