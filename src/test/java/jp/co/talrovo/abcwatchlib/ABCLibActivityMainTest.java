/*
 * Exercises ABCLibActivityMain through Robolectric with files written into
 * ABCLibApplication.externalDirPath: a character JSON in setUp, and per test home images, voice
 * files and dated voice JSON. The media info provider appends every data source given to any
 * player to played and gives each a 500 ms length, so tests compare played or last() with ds() of
 * a file name. start() builds the activity with SkipUpdate. The dialog helpers find
 * DialogFragments by tag, click list rows or buttons, and idle the main looper after each step so
 * posted work runs. The rule tests call static methods of AppUtils and ABCLibActivityMain
 * directly. setLocalTime moves the default zone and tearDown restores it.
 */
package jp.co.talrovo.abcwatchlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import jp.co.talrovo.vamarketlib.MarketUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The main screen, its menus, settings, voice list and debug menu through the real activity, with
 * a made-up data set in the external files dir; then the home voice priority, time slot and
 * holiday rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ABCLibActivityMainTest {
    private final TimeZone savedZone = TimeZone.getDefault();
    /**
     * Every data source set on any player, in order and with repeats, so played.size() counts how
     * many times a voice started.
     */
    private final List<DataSource> played = new ArrayList<>();
    private Context app;
    private ActivityController<ABCLibActivityMain> controller;
    private ABCLibActivityMain main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Called for each data source, which is why played sees them all. The 500 ms length is
        // what the idle times in the tests are measured against.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(500, 0); });
        // Characters are listed in idx order, so choosing the second name saves id 1. The voice
        // list titles use voice_name.
        write("abcwn__character.json", "{\"idx_0\":{\"select_name\":\"アカネ\",\"voice_name\":\"アカネの声\"},"
                + "\"idx_1\":{\"select_name\":\"ソラ\",\"voice_name\":\"ソラの声\"}}");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(ABCLibApplication.externalDirPath, name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** A home image whose width tells which file was shown. */
    private static void image(String name, int width) throws Exception {
        // Only the width is checked, so each test gives each file a distinct width; the height of
        // 2 is arbitrary.
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", new File(ABCLibApplication.externalDirPath, name));
    }

    /** A JSON file with one dated entry for today, as the day and memorial voice files hold. */
    private static void todayJson(String name) throws Exception {
        // Reads the default zone at call time, so the entry is dated today as the current zone
        // sees it.
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1 to match the file's 1-based month.
        write(name, "{\"idx_0\":{\"title\":\"今日\",\"year\":" + c.get(Calendar.YEAR) + ",\"month\":"
                + (c.get(Calendar.MONTH) + 1) + ",\"day\":" + c.get(Calendar.DATE) + "}}");
    }

    private static DataSource ds(String name) {
        return DataSource.toDataSource(new File(ABCLibApplication.externalDirPath, name).getPath());
    }

    private DataSource last() {
        return played.isEmpty() ? null : played.get(played.size() - 1);
    }

    private static void setLocalTime(int h, int m, int s) {
        long day = DateUtils.DAY_IN_MILLIS;
        long offset = Math.floorMod((h * 3600L + m * 60L + s) * 1000L - System.currentTimeMillis(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ABCLibActivityMain start() {
        // setup runs create, start and resume. SkipUpdate is set on the intent, as the alarm
        // screen does when no news list is to be opened.
        controller = Robolectric.buildActivity(ABCLibActivityMain.class, new Intent().putExtra("SkipUpdate", true)).setup();
        main = controller.get();
        // Runs main-looper work that is due now, such as the first clock tick.
        idle(0);
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int homeImageWidth() {
        // Assumes the home image view holds a BitmapDrawable; its bitmap width identifies the
        // file.
        return ((BitmapDrawable) ((ImageView) main.findViewById(ViewIds.home_image)).getDrawable()).getBitmap().getWidth();
    }

    private Fragment fragment(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Dialog dialog(String tag) {
        return ((DialogFragment) fragment(tag)).getDialog();
    }

    /** The labels of a list dialog. */
    private List<String> items(String tag) {
        ListAdapter adapter = ((AlertDialog) dialog(tag)).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) labels.add(String.valueOf(adapter.getItem(i)));
        return labels;
    }

    private void choose(String tag, String label) {
        ListView list = ((AlertDialog) dialog(tag)).getListView();
        // Finds the row by its label, so tests do not depend on item order.
        int i = items(tag).indexOf(label);
        // A null view is enough because list item click listeners receive the position and id.
        list.performItemClick(null, i, i);
        idle(0);
    }

    private void confirm(String tag) {
        ((AlertDialog) dialog(tag)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void openMenu(String label) {
        main.findViewById(ViewIds.watch_activity_button_menu).performClick();
        idle(0);
        choose("dialog_lstbox_function_menu", label);
    }

    private void clickPreference(String tag, String key) {
        // android.R.id.list is the ListView of a preference fragment; a row is clicked when its
        // Preference key matches.
        ListView list = (ListView) fragment(tag).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) list.performItemClick(null, i, i);
        }
        idle(0);
    }

    private void touch(int y) {
        View top = main.findViewById(ViewIds.main_activity_top_layout);
        // Touches at half the layout's width and at y pixels from the top, which selects the touch
        // area.
        top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, top.getWidth() / 2f, y, 0));
    }

    // ---- the screen's features ----------------------------------------------------------------

    /** Date, weekday, time, the alarm line and the home image of character and slot. */
    @Test
    public void mainScreenShowsDateTimeAlarmAndHomeImage() throws Exception {
        // 08:00:05 falls in slot 0 (05:30 to 17:30), so character 1's image 01_00 with width 3 is
        // expected, and the clock shows only hours and minutes.
        setLocalTime(8, 0, 5);
        image("abcwn_img_home_01_00.jpg", 3);
        image("abcwn_img_home_01_01.jpg", 4);
        prefs().edit().putInt("home_character_id", 1).putBoolean("alarm_enable", true).putString("alarm_time", "7:05").commit();
        start();
        Calendar c = Calendar.getInstance();
        assertEquals((c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DATE) + "日", text(ViewIds.watch_date));
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the weekday string.
        assertEquals("日月火水木金土".charAt(c.get(Calendar.DAY_OF_WEEK) - 1) + "曜日", text(ViewIds.watch_weekday));
        assertEquals("8:00", text(ViewIds.watch_time));
        assertEquals("アラーム", text(ViewIds.alarm_string));
        assertEquals("7:05", text(ViewIds.alarm_time));
        assertEquals(3, homeImageWidth());
        // At 17:30 the next tick shows the evening image.
        setLocalTime(17, 30, 0);
        // 17:30 starts slot 1, so the next tick within 200 ms must switch to image 01_01 with
        // width 4.
        idle(200);
        assertEquals(4, homeImageWidth());
    }

    /** Two idle seconds play the day's voice once, with the voice icon; touches cycle the area's voices. */
    @Test
    public void idlePlaysDayVoiceOnceAndTouchPlaysNextTouchVoice() throws Exception {
        todayJson("abcwn__day_voice.json");
        write("abcwn_voice_day_00_00.ogg", "OggS");
        for (int i = 0; i < 6; i++) write(String.format("abcwn_voice_touch_00_%02d_%02d.ogg", i / 3, i % 3), "OggS");
        start();
        // Nothing has played after 1.5 s; the day voice starts once 2 s have passed.
        idle(1500);
        assertTrue(played.isEmpty());
        idle(500);
        assertEquals(List.of(ds("abcwn_voice_day_00_00.ogg")), played);
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.voice_icon).getVisibility());
        // Long after the 500 ms voice ends, it has played once only, and the voice icon is hidden
        // again.
        idle(10000);
        assertEquals(1, played.size());
        assertFalse(SoundPlayer.isPlaying);
        assertEquals(View.GONE, main.findViewById(ViewIds.voice_icon).getVisibility());

        // Above the guide line is area 0, below it area 1; the index goes on by one each time.
        int line = main.findViewById(ViewIds.main_activity_top_layout).getHeight() * 460 / 1024;
        touch(line - 20);
        int first = -1;
        // The first index may be any of the three files, so the test finds which one played.
        for (int i = 0; i < 3; i++) if (ds(String.format("abcwn_voice_touch_00_00_%02d.ogg", i)).equals(last())) first = i;
        assertTrue(first >= 0);
        // A touch while a voice is playing only stops it: isPlaying is false and played still
        // holds two sources.
        touch(line + 20);
        assertFalse(SoundPlayer.isPlaying);
        assertEquals(2, played.size());
        touch(line + 20);
        // The next touch in area 1 uses the index after first, wrapping at 3. For example, first 2
        // plays abcwn_voice_touch_00_01_00.ogg.
        assertEquals(ds(String.format("abcwn_voice_touch_00_01_%02d.ogg", (first + 1) % 3)), last());
    }

    /** The menu opens from its button and the MENU key; character select saves the id and changes the image. */
    @Test
    public void menuOpensAndCharacterSelectChangesImage() throws Exception {
        setLocalTime(12, 0, 0);
        image("abcwn_img_home_00_00.jpg", 3);
        image("abcwn_img_home_01_00.jpg", 5);
        start();
        // With no saved character id, character 0's image with width 3 is shown.
        assertEquals(3, homeImageWidth());
        main.findViewById(ViewIds.watch_activity_button_menu).performClick();
        idle(0);
        assertEquals(List.of("キャラクター選択", "アラーム設定", "ボイス一覧", "その他"), items("dialog_lstbox_function_menu"));
        dialog("dialog_lstbox_function_menu").cancel();
        idle(0);
        // Cancelling removes the dialog fragment, so the tag lookup returns null.
        assertNull(fragment("dialog_lstbox_function_menu"));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(0);
        choose("dialog_lstbox_function_menu", "キャラクター選択");
        assertEquals(List.of("アカネ", "ソラ"), items("dialog_lstbox_character_select"));
        choose("dialog_lstbox_character_select", "ソラ");
        // Choosing the second name saves id 1 and shows image 01_00 with width 5 at once.
        assertEquals(1, prefs().getInt("home_character_id", 0));
        assertEquals(5, homeImageWidth());
        assertTrue(main.isNoDialogShowing());
    }

    /** Alarm settings schedule the alarm with its notification and toast, and cancel it. */
    @Test
    public void alarmSettingsScheduleAndCancelAlarm() {
        start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        openMenu("アラーム設定");
        // Clicking a checkbox preference flips its stored value, so this click turns the alarm on.
        clickPreference("preference_alarm_settings", "alarm_enable");
        assertTrue(prefs().getBoolean("alarm_enable", false));
        clickPreference("preference_alarm_settings", "alarm_time");
        TimePickerDialog picker = (TimePickerDialog) dialog("dialog_alarm_time_picker");
        picker.updateTime(7, 30);
        // updateTime only moves the picker; the positive button is what saves the time and
        // schedules the alarm.
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("7:30", prefs().getString("alarm_time", null));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger must be the next 7:30, no more than one day ahead.
        assertTrue(at.getTimeInMillis() - System.currentTimeMillis() <= DateUtils.DAY_IN_MILLIS);
        // Reads the first active notification, which carries the alarm time while the alarm is on.
        String note = shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText().toString();
        assertTrue(note, note.endsWith(" 7:30 に設定されています。"));
        main.findViewById(ViewIds.preference_base_close_button).performClick();
        idle(0);
        assertNull(fragment("preference_alarm_settings"));
        assertEquals("アラームは 7:30 に設定されています。", ShadowToast.getTextOfLatestToast());
        assertEquals("7:30", text(ViewIds.alarm_time));

        openMenu("アラーム設定");
        // The second click flips the preference back, which cancels the alarm and removes its
        // notification.
        clickPreference("preference_alarm_settings", "alarm_enable");
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, nm.getActiveNotifications().length);
        main.findViewById(ViewIds.preference_base_close_button).performClick();
        idle(0);
        assertEquals("アラームは設定されていません。", ShadowToast.getTextOfLatestToast());
    }

    /** The voice list lists every character's voices, plays a tapped one, stops on the stop button. */
    @Test
    public void voiceListPlaysAndStops() throws Exception {
        todayJson("abcwn__day_voice.json");
        write("abcwn_voice_day_01_00.ogg", "OggS");
        start();
        openMenu("ボイス一覧");
        ListView list = (ListView) main.findViewById(ViewIds.voice_list_fragment_list_view);
        // 12 alarm, 3 notification, 6 touch and 7 weekday voices for each of the two, and the day voice on disk.
        assertEquals(57, list.getAdapter().getCount());
        // The day voice's row is last, at index 56, and its title joins the character's voice_name
        // with the entry's title.
        View row = list.getAdapter().getView(56, null, list);
        assertEquals("ソラの声 今日", ((TextView) row.findViewById(ViewIds.voice_list_item_title)).getText().toString());
        list.performItemClick(null, 56, 56);
        assertEquals(ds("abcwn_voice_day_01_00.ogg"), last());
        assertTrue(SoundPlayer.isPlaying);
        main.findViewById(ViewIds.voice_list_fragment_stop).performClick();
        assertFalse(SoundPlayer.isPlaying);
        main.findViewById(ViewIds.voice_list_fragment_close_button).performClick();
        // One second of looper time passes before the check, so work that closing schedules has
        // run.
        idle(1000);
        assertTrue(main.isNoDialogShowing());

        // Re-created by the system with the list open: the list comes back and still closes.
        openMenu("ボイス一覧");
        // recreate destroys the instance and builds a new one, so main must be reassigned before
        // its views are used.
        main = controller.recreate().get();
        idle(0);
        main.findViewById(ViewIds.voice_list_fragment_close_button).performClick();
        idle(1000);
        assertNull(main.findViewById(ViewIds.voice_list_fragment_list_view));
    }

    /** Other settings switch the launch logo off and choose the notification sound. */
    @Test
    public void elseSettingsChangeLogoAndSoundType() {
        start();
        openMenu("その他");
        clickPreference("preference_else_settings", "show_launch_logo");
        assertFalse(prefs().getBoolean("show_launch_logo", true));
        clickPreference("preference_else_settings", "notification_sound_type_select");
        assertEquals(List.of("キャラクターボイス", "システムの通知音", "鳴らさない"), items("dialog_lstbox_notification_sound_type"));
        choose("dialog_lstbox_notification_sound_type", "鳴らさない");
        assertEquals(2, prefs().getInt("notification_sound_type", -1));
        main.findViewById(ViewIds.preference_base_close_button).performClick();
        idle(0);
        assertNull(fragment("preference_else_settings"));
        assertTrue(main.isNoDialogShowing());
    }

    /** With MarketUtils.debug the debug menu's five entries and the instant alarm button. */
    @Test
    public void debugMenuEntries() {
        // Set before start(), so the debug button is visible when the screen comes up.
        MarketUtils.debug = true;
        // These keys are given values so the reset entries can be seen to remove them.
        prefs().edit().putString("news_state", "x").putInt("notification_sound_type", 1).commit();
        start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        View debug = main.findViewById(ViewIds.watch_activity_button_debug);
        assertEquals(View.VISIBLE, debug.getVisibility());
        String[] entries = {"１０秒後アラーム起動", "ニュースを未読にする", "通知音を初期化する", "曜日ボイスを初期化する", "アプリケーションを終了する"};
        for (String entry : entries) {
            // Choosing an entry closes the menu, so it is reopened each time; its labels must be
            // the same every time.
            debug.performClick();
            idle(0);
            assertEquals(List.of(entries), items("dialog_lstbox_debug_menu"));
            // Read before choosing, so the allowed range of 10 to 15 s covers the time the click
            // takes.
            long now = System.currentTimeMillis();
            choose("dialog_lstbox_debug_menu", entry);
            if (entry.equals(entries[0])) {
                long delay = alarms.peekNextScheduledAlarm().getTriggerAtMs() - now;
                assertTrue(delay >= 10000 && delay < 15000);
            } else if (!entry.equals(entries[4])) {
                confirm("dialog_msgbox_okcancel");
            }
        }
        assertFalse(prefs().contains("news_state"));
        assertFalse(prefs().contains("notification_sound_type"));
        // After the loop, the reset entries have removed both keys, resetting weekday voices has
        // set lastPlayedVoice to NameChange, and the exit entry has finished the activity.
        assertEquals("NameChange", main.lastPlayedVoice);
        assertTrue(main.isFinishing());
        long now = System.currentTimeMillis();
        // The instant alarm button still schedules after finishing, with a trigger 1 to 6 s ahead.
        main.findViewById(ViewIds.watch_activity_button_instant_alarm).performClick();
        long delay = alarms.peekNextScheduledAlarm().getTriggerAtMs() - now;
        assertTrue(delay >= 1000 && delay < 6000);
    }

    // ---- rules ---------------------------------------------------------------------------------

    /** A memorial voice for today wins over a day voice, which wins over the weekday voice. */
    @Test
    public void homeVoicePriority() throws Exception {
        todayJson("abcwn__day_voice.json");
        todayJson("abcwn__memorial_voice.json");
        String memorial = "abcwn_voice_memorial_00_00.ogg", day = "abcwn_voice_day_00_00.ogg";
        // -1 means today; with false, the weekday index is taken without the holiday rule.
        int weekday = AppUtils.getWeekdayIndex(-1, false);
        String week = "abcwn_voice_week_00_0" + weekday + ".ogg";
        write(memorial, "OggS");
        write(day, "OggS");
        write(week, "OggS");
        start();
        // Each deletion removes the current winner, so the next playHomeVoice call falls to the
        // next level.
        assertTrue(main.playHomeVoice(false, false));
        assertEquals(ds(memorial), last());
        new File(ABCLibApplication.externalDirPath, memorial).delete();
        assertTrue(main.playHomeVoice(false, false));
        assertEquals(ds(day), last());
        new File(ABCLibApplication.externalDirPath, day).delete();
        // On a weekday public holiday only character 3 has a voice.
        assertEquals(AppUtils.getWeekdayIndex(-1, true) >= 0, main.playHomeVoice(false, false));
        // When no weekday voice plays, last() still holds the day voice from the previous call.
        assertEquals(AppUtils.getWeekdayIndex(-1, true) >= 0 ? ds(week) : ds(day), last());
    }

    /** An entry of the day or memorial voice file that cannot be read counts as missing; the later ones still count. */
    @Test
    public void unreadableVoiceEntriesAreSkipped() throws Exception {
        Calendar c = Calendar.getInstance();
        String today = "{\"title\":\"今日\",\"year\":" + c.get(Calendar.YEAR) + ",\"month\":" + (c.get(Calendar.MONTH) + 1) + ",\"day\":" + c.get(Calendar.DATE) + "}";
        // year is a string, so this memorial entry cannot be read and no memorial voice applies.
        write("abcwn__memorial_voice.json", "{\"idx_0\":{\"title\":\"x\",\"year\":\"x\",\"month\":1,\"day\":1}}");
        // idx_0 is not an object and is skipped. idx_1 is dated today, and its index 01 picks
        // abcwn_voice_day_00_01.ogg.
        write("abcwn__day_voice.json", "{\"idx_0\":\"x\",\"idx_1\":" + today + "}");
        write("abcwn_voice_day_00_01.ogg", "OggS");
        start();
        assertTrue(main.playHomeVoice(false, false));
        assertEquals(ds("abcwn_voice_day_00_01.ogg"), last());
    }

    /** Home image slots: 2 until 05:30, 0 until 17:30, 1 until 19:30, then 2; debug cycles by minute. */
    @Test
    public void timeSlots() {
        // Each case is hour, minute, second and the expected slot; times 30 s before a switch
        // still give the earlier slot.
        int[][] cases = {{5, 29, 30, 2}, {5, 30, 0, 0}, {17, 29, 30, 0}, {17, 30, 0, 1}, {19, 29, 30, 1}, {19, 30, 0, 2}, {0, 0, 0, 2}};
        for (int[] t : cases) {
            setLocalTime(t[0], t[1], t[2]);
            assertEquals(t[0] + ":" + t[1], t[3], ABCLibActivityMain.getTimeSlot());
        }
        MarketUtils.debug = true;
        // With debug on, 12:04 gives slot 1 even though 12:04 normally falls in slot 0.
        setLocalTime(12, 4, 0);
        assertEquals(1, ABCLibActivityMain.getTimeSlot());
    }

    /** Japanese public holidays: fixed days, Happy Monday days, equinoxes, substitute and citizens' holidays. */
    @Test
    public void japaneseHolidays() {
        // Dates are yyyymmdd ints split by division: 20150112 gives 2015, 20150112 / 100 % 100 =
        // 1, and 20150112 % 100 = 12.
        int[] holidays = {20150101, 20150112, 19990115, 20150211, 20200223, 20150429, 20150503, 20150505,
                20150720, 20200723, 20200724, 20160811, 20150921, 20151012, 20151103, 20151123, 20181223,
                20150321, 20250320, 19790321, 19600320, 20150923, 20250923, 20120922,
                20150506, 20200224, 20080506, 20060102, 20180430, 20190430, 20190501, 20190502, 20150922};
        // 20150720 + 1 is 20150721 and 20150922 + 2 is 20150924, the days after listed holidays.
        int[] workdays = {20150102, 20150115, 20000115, 20191223, 20150720 + 1, 20201012, 20150811,
                20150507, 20050506, 20180502, 20260513, 20150922 + 2, 20120921};
        for (int d : holidays) assertTrue(String.valueOf(d), AppUtils.isHoliday(d / 10000, d / 100 % 100, d % 100));
        for (int d : workdays) assertFalse(String.valueOf(d), AppUtils.isHoliday(d / 10000, d / 100 % 100, d % 100));
        // 0 is Monday and 6 is Sunday.
        assertEquals(0, AppUtils.getWeekdayIndex(Calendar.MONDAY, true));
        assertEquals(6, AppUtils.getWeekdayIndex(Calendar.SUNDAY, true));
    }
}
