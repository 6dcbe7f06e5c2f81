/*
 * Static helpers shared by the screens. They cover logging, window flags for showing over the lock
 * screen, and the volume stream. Date tests read Calendar.getInstance() in the default zone, and
 * voice files are looked up in ABCLibApplication.externalDirPath and played by SoundPlayer.
 * Dialogs are shown by putting the listener into a static map keyed by the fragment tag and then
 * showing the fragment; the fragment reads the listener back by tag, and resetState empties both
 * maps. A Japanese public-holiday calculator supports the weekday voice choice.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

/**
 * 画面共通の小さな処理を集めたクラス（ログ、日付、ボイスファイル、ダイアログ）
 */
public class AppUtils {
	/**
	 * アプリの公開日 2015-05-28（AppConfig.build "G20150528b" の日付）。日付ボイスと記念ボイスはこの日から有効になります。
	 */
	private static final int LAUNCH_YEAR = 2015;
	private static final int LAUNCH_MONTH = 5;
	private static final int LAUNCH_DAY = 28;

	/**
	 * Ordered Sunday first, while Calendar numbers Sunday as 1, which is why getDayName shifts the
	 * index.
	 */
	private static final String[] DAY_NAMES = { "日曜日", "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日" };

	public static void logMessage(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * インテントのアクション、データ、フラグ、エクストラをログに出します。null の場合はその旨を出します。
	 */
	public static void logIntent(String tag, Intent intent) {
		if (intent == null) {
			logMessage(tag, "intent : null");
			return;
		}
		logMessage(tag, "intent : action = " + intent.getAction() + " data = " + intent.getDataString()
				+ " flags = 0x" + Integer.toHexString(intent.getFlags()));
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				logMessage(tag, "intent : extra " + key + " = " + extras.get(key));
			}
		}
	}

	/**
	 * ダイアログが保持しているリスナーを消去します。
	 */
	public static void resetState() {
		ListDialogFragment.listeners.clear();
		ConfirmDialogFragment.listeners.clear();
	}

	/**
	 * ロック画面の上に全画面で表示し、画面を点灯したままにするフラグを設定します。
	 * @param on true で設定、false で解除
	 */
	public static void setKeyguardFlags(Window window, boolean on) {
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (on) {
			window.addFlags(flags);
		} else {
			window.clearFlags(flags);
		}
	}

	/**
	 * 音量キーで調整するストリームを選びます。
	 * @param alarm true でアラーム、false でメディア
	 */
	public static void setVolumeStream(Activity activity, boolean alarm) {
		activity.setVolumeControlStream(alarm ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC);
	}

	/**
	 * @param dayOfWeek Calendar.SUNDAY(1) から Calendar.SATURDAY(7)
	 * @return 「日曜日」などの曜日名
	 */
	public static String getDayName(int dayOfWeek) {
		// Shifts Calendar's 1 to 7 onto 0 to 6: SUNDAY 1 gives (1+6)%7 = 0, SATURDAY 7 gives 13%7
		// = 6.
		return DAY_NAMES[(dayOfWeek + 6) % 7];
	}

	/**
	 * 曜日ボイスの番号 0=月曜日 ... 6=日曜日 を返します。
	 * @param dayOfWeek Calendar の曜日、-1 で今日
	 * @param skipHolidays true の場合、今日が月曜日から金曜日の祝日（振替休日、国民の休日を含む）なら -1
	 *        （曜日ボイスの祝日版は月曜日から金曜日の分だけです）
	 */
	public static int getWeekdayIndex(int dayOfWeek, boolean skipHolidays) {
		Calendar calendar = Calendar.getInstance();
		int day = dayOfWeek < 0 ? calendar.get(Calendar.DAY_OF_WEEK) : dayOfWeek;
		// Re-bases the week on Monday: MONDAY 2 gives 0, SATURDAY 7 gives 5, SUNDAY 1 gives 6, so
		// index 0 to 4 is Monday to Friday.
		int index = (day + 5) % 7;
		// The holiday test applies only when the caller asked for today (negative dayOfWeek); an
		// explicit weekday is never mapped to -1.
		if (skipHolidays && dayOfWeek < 0 && index <= 4
				&& isHoliday(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE))) {
			return -1;
		}
		return index;
	}

	public static int getDayOfMonth() {
		return Calendar.getInstance().get(Calendar.DATE);
	}

	/**
	 * 今日が公開日以降か
	 */
	public static boolean isAfterLaunchDate() {
		return isOnOrAfterDate(LAUNCH_YEAR, LAUNCH_MONTH, LAUNCH_DAY);
	}

	/**
	 * 今日が指定の月日か（month は 1 から 12）
	 */
	public static boolean isMonthDayToday(int month, int day) {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.MONTH) + 1 == month && calendar.get(Calendar.DATE) == day;
	}

	/**
	 * 今日が指定の年月日か（month は 1 から 12）
	 */
	public static boolean isSameDate(int year, int month, int day) {
		return Calendar.getInstance().get(Calendar.YEAR) == year && isMonthDayToday(month, day);
	}

	/**
	 * 今日が指定の年月日と同じかそれより後か（month は 1 から 12）
	 */
	public static boolean isOnOrAfterDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// Packing as year*10000 + month*100 + day makes plain integer order match calendar order,
		// e.g. month 12 day 1 packs to ...1201, above month 11 day 30 at ...1130.
		int today = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
		return today >= year * 10000 + month * 100 + day;
	}

	public static boolean hasDayVoice(int characterId, int index) {
		return voiceFileExists(String.format(Locale.JAPANESE, "abcwn_voice_day_%02d_%02d.ogg", characterId, index));
	}

	public static boolean hasMemorialVoice(int characterId, int index) {
		return voiceFileExists(String.format(Locale.JAPANESE, "abcwn_voice_memorial_%02d_%02d.ogg", characterId, index));
	}

	/**
	 * ボイスファイルが外部ファイルディレクトリにあるか
	 */
	public static boolean voiceFileExists(String fileName) {
		// Only existence is checked; playVoiceFile does the same check before playing.
		return new File(ABCLibApplication.externalDirPath, fileName).exists();
	}

	/**
	 * 外部ファイルディレクトリのボイスを再生します。再生中のボイスは止めます。
	 * @param alarmStream true でアラームのストリームで鳴らします
	 * @return 再生を始めた場合 true、ファイルが無い、または再生できない場合 false
	 */
	public static boolean playVoiceFile(Context context, String fileName, boolean alarmStream) {
		File file = new File(ABCLibApplication.externalDirPath, fileName);
		if (!file.exists()) {
			logMessage("[AppUtils]", "ボイスファイルがありません。" + file);
			return false;
		}
		// The result is whatever SoundPlayer.play reports, so an existing but unplayable file also
		// returns false.
		return SoundPlayer.play(file.getPath(), alarmStream);
	}

	public static boolean hasFragment(FragmentActivity activity, String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
	}

	/**
	 * リスト選択ダイアログを tag で表示します。選ばれた項目の番号を listener.onItemSelected に渡します。
	 */
	public static void showListDialog(FragmentActivity activity, String tag, boolean cancelable, String title, ListDialogListener listener) {
		// The listener is stored before show so that onCreateDialog can find it by tag. Reusing a
		// tag replaces the earlier listener.
		ListDialogFragment.listeners.put(tag, listener);
		ListDialogFragment fragment = new ListDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		fragment.setArguments(args);
		// With cancelable false, the back key and outside touches do not close the dialog, so one
		// of the items must be chosen.
		fragment.setCancelable(cancelable);
		fragment.show(activity.getSupportFragmentManager(), tag);
	}

	/**
	 * 確認ダイアログを tag で表示します。OK で listener.onOk、キャンセルで listener.onCancel を呼びます。
	 */
	public static void showConfirmDialog(FragmentActivity activity, String tag, boolean cancelable, String title, String message,
			String okLabel, String cancelLabel, ConfirmDialogListener listener) {
		// Same tag-keyed hand-off as showListDialog; the fragment looks this listener up on every
		// click.
		ConfirmDialogFragment.listeners.put(tag, listener);
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("ok", okLabel);
		args.putString("cancel", cancelLabel);
		fragment.setArguments(args);
		fragment.setCancelable(cancelable);
		fragment.show(activity.getSupportFragmentManager(), tag);
	}

	/**
	 * URL の最後の「/」より後ろ（null の場合は null）
	 */
	public static String getFileName(String url) {
		if (url == null) {
			return null;
		}
		// lastIndexOf returns -1 when there is no slash, so +1 gives 0 and the whole string is
		// returned. A trailing slash yields an empty string.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	// --------------------------------------------------------------------------------------------
	// 日本の祝日
	// --------------------------------------------------------------------------------------------

	/**
	 * 国民の祝日、振替休日（1973-04-12 以降）、国民の休日（1985-12-27 以降）か（month は 1 から 12）
	 */
	static boolean isHoliday(int year, int month, int day) {
		// Plain national holidays are tested first, so the two derived rules below only ever see
		// days that are not national holidays.
		if (isNationalHoliday(year, month, day)) {
			return true;
		}
		Calendar calendar = dateOf(year, month, day);
		int date = year * 10000 + month * 100 + day;
		// 振替休日: 2007 年からは日曜日の祝日から続く祝日の次の日、それまでは日曜日の祝日の翌月曜日
		if (date >= 19730412) {
			// Works on a clone so the date's own calendar stays unchanged for the later rule.
			Calendar previous = (Calendar) calendar.clone();
			// Walks back one day at a time and stops at the first day that is not a holiday.
			// Before 2007 the loop body runs once, so only the previous day counts. From 2007, for
			// example, a Tuesday after a Sunday holiday and a Monday holiday passes Monday,
			// reaches the holiday Sunday and returns true.
			do {
				previous.add(Calendar.DATE, -1);
				if (!isNationalHoliday(previous)) {
					break;
				}
				if (previous.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					return true;
				}
			} while (date >= 20070101);
		}
		// 国民の休日: 前日と翌日が国民の祝日である日曜日以外の日
		if (date >= 19851227 && calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
			// Both neighbours must be national holidays; the day itself is already known not to be
			// one, and Sundays are excluded by the condition above.
			Calendar previous = (Calendar) calendar.clone();
			previous.add(Calendar.DATE, -1);
			Calendar next = (Calendar) calendar.clone();
			next.add(Calendar.DATE, 1);
			return isNationalHoliday(previous) && isNationalHoliday(next);
		}
		return false;
	}

	private static Calendar dateOf(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the time fields so that only the date decides the result. month - 1
		// converts to Calendar's zero-based months, and a lenient calendar rolls an overflowing
		// day into the next month.
		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar;
	}

	private static boolean isNationalHoliday(Calendar calendar) {
		return isNationalHoliday(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
	}

	/**
	 * 祝日法の祝日（1949 年以降）と皇室の行事による休日
	 */
	private static boolean isNationalHoliday(int year, int month, int day) {
		// Every date before 1949 is reported as not a holiday.
		if (year < 1949) {
			return false;
		}
		int date = year * 10000 + month * 100 + day;
		// Single-day holidays are matched on the packed date before the month rules, so they count
		// even in months with no other holiday.
		if (date == 19590410 || date == 19890224 || date == 19901112 || date == 19930609
				|| date == 20190501 || date == 20191022) {
			return true;
		}
		// June has no case and falls to default, so no June day is a holiday.
		switch (month) {
		case 1:
			// 元日、成人の日（2000 年から 1 月第 2 月曜日）
			return day == 1 || (year >= 2000 ? isNthMonday(year, month, day, 2) : day == 15);
		case 2:
			// 建国記念の日、天皇誕生日（2020 年から）
			return (year >= 1967 && day == 11) || (year >= 2020 && day == 23);
		case 3:
			// Outside 1900 to 2150 vernalEquinoxDay returns 0, which no day equals, so there is no
			// March equinox holiday in those years.
			return day == vernalEquinoxDay(year);
		case 4:
			// 天皇誕生日、みどりの日（1989 年から）、昭和の日（2007 年から）
			return day == 29;
		case 5:
			// 憲法記念日、みどりの日（2007 年から）、こどもの日
			return day == 3 || (year >= 2007 && day == 4) || day == 5;
		case 7:
			// 海の日（1996 年から 7 月 20 日、2003 年から第 3 月曜日、2020 年と 2021 年は五輪で移動）、
			// スポーツの日（2020 年と 2021 年は五輪で移動）
			if (year == 2020) {
				return day == 23 || day == 24;
			}
			if (year == 2021) {
				return day == 22 || day == 23;
			}
			// Before 2003 the fixed day 20 applies only from 1996; earlier Julys have no holiday
			// here.
			return year >= 2003 ? isNthMonday(year, month, day, 3) : (year >= 1996 && day == 20);
		case 8:
			// 山の日（2016 年から、2020 年と 2021 年は五輪で移動）
			if (year == 2020) {
				return day == 10;
			}
			if (year == 2021) {
				return day == 8;
			}
			return year >= 2016 && day == 11;
		case 9:
			// 敬老の日（1966 年から 9 月 15 日、2003 年から第 3 月曜日）、秋分の日
			if (year >= 2003 ? isNthMonday(year, month, day, 3) : (year >= 1966 && day == 15)) {
				return true;
			}
			// Reached only when the Respect-for-the-Aged test fails, so the equinox is checked as
			// a second chance.
			return day == autumnalEquinoxDay(year);
		case 10:
			// 体育の日・スポーツの日（1966 年から 10 月 10 日、2000 年から第 2 月曜日、2020 年と 2021 年は 7 月）
			if (year == 2020 || year == 2021) {
				// These two years had their October holiday moved into July, which is handled in
				// case 7.
				return false;
			}
			return year >= 2000 ? isNthMonday(year, month, day, 2) : (year >= 1966 && day == 10);
		case 11:
			// 文化の日、勤労感謝の日
			return day == 3 || day == 23;
		case 12:
			// 天皇誕生日（1989 年から 2018 年）
			return year >= 1989 && year <= 2018 && day == 23;
		default:
			return false;
		}
	}

	private static boolean isNthMonday(int year, int month, int day, int nth) {
		// (day - 1) / 7 puts days 1-7 in week 0 and days 8-14 in week 1, so a Monday on day 10
		// with nth 2 gives 9/7 = 1 = nth - 1.
		return dateOf(year, month, day).get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY && (day - 1) / 7 == nth - 1;
	}

	/**
	 * 春分日（1900 年から 2150 年までの近似式、範囲外は 0）
	 */
	private static int vernalEquinoxDay(int year) {
		if (year < 1900 || year > 2150) {
			return 0;
		}
		// The base constant is chosen by year band; 1980-2099 shares one value.
		double base = year < 1980 ? 20.8357 : (year < 2100 ? 20.8431 : 21.8510);
		return equinoxDay(base, year);
	}

	/**
	 * 秋分日（1900 年から 2150 年までの近似式、範囲外は 0）
	 */
	private static int autumnalEquinoxDay(int year) {
		if (year < 1900 || year > 2150) {
			return 0;
		}
		double base = year < 1980 ? 23.2588 : (year < 2100 ? 23.2488 : 24.2488);
		return equinoxDay(base, year);
	}

	private static int equinoxDay(double base, int year) {
		// For years from 1980: a year offset of 40 gives 20.8431 + 0.242194*40 = 30.53086, minus
		// 40/4 = 10, giving 20.53, which the cast truncates to day 20.
		int reference = year < 1980 ? 1983 : 1980;
		// 整数の割り算は 0 に向けて切り捨てます（1980 年より前の式もこの切り捨てで合います）
		return (int) (base + 0.242194 * (year - 1980) - (year - reference) / 4);
	}
}
