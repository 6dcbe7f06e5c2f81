/*
 * Checks the alarm from its setting to the alarm screen by shifting the default time zone, so that
 * Calendar-based code sees chosen wall-clock times. Tiny voice files are written into
 * ABCLibApplication.externalDirPath with 1 s durations registered in ShadowMediaPlayer, and every
 * player created is recorded through a create listener. The first test schedules an alarm and
 * fires it through ShadowAlarmManager. It then samples every 100 ms which voice the alarm screen
 * plays, touches the screen, and lets the main screen load the news list from a local
 * BackendServer. The second test walks three day bands for file choice, stream type and stopping
 * on pause.
 */
package jp.co.talrovo.abcwatchlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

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
import org.robolectric.shadows.util.DataSource;

import standin.BackendServer;

/**
 * The alarm set in the settings fires, the alarm screen plays the character's alarm voices
 * in turn until touched, then the main screen opens and tomorrow's alarm is set.
 */
@RunWith(RobolectricTestRunner.class)
public class ABCLibActivityAlarmTest {
    /**
     * Initialised before any test changes the zone, so tearDown can restore it.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    /**
     * Filled in order of creation, so the last element is always the newest player; playing()
     * relies on that order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /** Moves the wall clock that Calendar reads (the default zone) so that it shows h:m:s now. */
    private static void setLocalTime(int h, int m, int s) {
        long day = DateUtils.DAY_IN_MILLIS;
        // The result is the zone offset that makes the current instant read h:m:s. Example: now at
        // 23:00:00 UTC with target 07:58:30 gives floorMod(28,710,000 - 82,800,000, 86,400,000) =
        // 32,310,000 ms, an offset of +8:58:30, and 23:00 + 8:58:30 is 07:58:30. The milliseconds
        // of now are included, so the match is exact only at the moment of the call.
        long offset = Math.floorMod((h * 3600L + m * 60L + s) * 1000L - System.currentTimeMillis(), day);
        // Offsets above half a day are moved to the negative side, so they stay within about ±12
        // h. For example, +20 h becomes -4 h, which gives the same time of day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    /** Today's (or tomorrow's) h:00 in the current default zone. */
    private static long localHour(int h, int addDays) {
        // Reads the default zone at call time, so it must run after setLocalTime to refer to the
        // intended day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Added after the fields are set, so addDays 1 rolls correctly across month and year ends.
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTimeInMillis();
    }

    /** The four alarm voices of the character and band, as files of 1 s each. */
    private String[] makeVoices(int character, int band) throws Exception {
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each field is zero-padded to two digits. For example, character 1, band 0 and i 2
            // give abcwn_voice_alarm_01_00_02.ogg.
            names[i] = String.format("abcwn_voice_alarm_%02d_%02d_%02d.ogg", character, band, i);
            File f = new File(ABCLibApplication.externalDirPath, names[i]);
            // The external dir may not exist yet in a fresh test environment.
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Only four header bytes are written. The playback length comes from the MediaInfo
                // registered next: 1000 ms with no preparation delay.
                out.write(new byte[] {'O', 'g', 'g', 'S'});
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return names;
    }

    /** The voice the last created player was given, or null. */
    private String playing(String[] names) {
        // Checks only the newest player, so a voice given to an earlier player is not reported.
        if (players.isEmpty()) return null;
        DataSource source = players.get(players.size() - 1).getDataSource();
        for (String name : names) {
            if (DataSource.toDataSource(new File(ABCLibApplication.externalDirPath, name).getPath()).equals(source)) return name;
        }
        return null;
    }

    private static void touch(View view) {
        // A lone ACTION_DOWN at (10, 10) with event times of 0. No ACTION_UP follows, so only
        // handlers that react to the down see a touch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void alarmFiresPlaysVoicesInTurnAndTouchOpensNewsList() throws Exception {
        // The speaker setting is what makes the alarm stream expected below, and auto open is what
        // makes the OpenNewsList extra expected.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("home_character_id", 1)
                .putBoolean("alarm_play_from_speeker", true).putBoolean("alarm_auto_open_news_list", true)
                .putBoolean("alarm_enable", true).commit();
        String[] voices = makeVoices(1, 0);
        // 07:58:30 now, alarm at 8:00 set as the settings screen does it.
        setLocalTime(7, 58, 30);
        AlarmHelper.saveAlarmTime(app, 8, 0);
        // Schedules from the time just saved, as the settings screen would.
        AlarmHelper.refreshAlarm(app, false, false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // At 07:58:30 today's 8:00 is still ahead, so the trigger is today's with addDays 0.
        assertEquals(localHour(8, 0), alarm.getTriggerAtMs());

        // The clock reaches 8:00 and the alarm goes off.
        setLocalTime(8, 0, 0);
        alarms.fireAlarm(alarm);
        // Runs the work that firing the alarm posted, including starting the alarm screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ABCLibActivityAlarm.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from outside an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The next alarm is tomorrow at 8:00.
        assertEquals(localHour(8, 1), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        ActivityController<ABCLibActivityAlarm> controller = Robolectric.buildActivity(ABCLibActivityAlarm.class, started).setup();
        ABCLibActivityAlarm activity = controller.get();
        // Volume keys must control the alarm stream, and the window must show over the lock
        // screen.
        assertEquals(AudioManager.STREAM_ALARM, activity.getVolumeControlStream());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        List<String> heard = new ArrayList<>();
        // Up to 100 steps of 100 ms, 10 s of looper time. Each voice lasts 1 s, so six voices fit.
        // A voice is recorded only when it differs from the last one heard, so one voice sampled
        // over several steps counts once. The sequence wraps from the fourth voice back to the
        // first.
        for (int i = 0; i < 100 && heard.size() < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Checking isPlaying keeps a finished player still at the end of the list from being
            // counted.
            String now = SoundPlayer.isPlaying ? playing(voices) : null;
            if (now != null && (heard.isEmpty() || !heard.get(heard.size() - 1).equals(now))) heard.add(now);
        }
        assertEquals(List.of(voices[0], voices[1], voices[2], voices[3], voices[0], voices[1]), heard);
        // The speaker setting routes playback to STREAM_ALARM.
        assertEquals(AudioManager.STREAM_ALARM, players.get(players.size() - 1).getTheAudioStreamType());

        touch(activity.findViewById(ViewIds.alarm_activity_top_layout));
        // A single touch both stops the voice and finishes the alarm screen.
        assertFalse(SoundPlayer.isPlaying);
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppConfig.mainActivity.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("OpenNewsList", false));
        // The main screen opens the news list, here from the backend stand-in.
        BackendServer server = new BackendServer();
        server.start();
        // Saved in a local so the finally block restores it even if an assertion fails.
        String savedListUrl = AppConfig.newsListUrl;
        AppConfig.newsListUrl = server.url() + "/2013-09-01/applications/YOUR_APPLICATION_ID/publicFiles/abc_watch_entry_list.json";
        try {
            ABCLibActivityMain mainScreen = Robolectric.buildActivity(ABCLibActivityMain.class, main).setup().get();
            // Same polling as in NewsPushTest: up to 1000 idles with a 5 ms sleep while the list
            // downloads on another thread.
            for (int i = 0; i < 1000 && mainScreen.newsListFragment == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertNotNull(mainScreen.newsListFragment);
            assertNotNull(NewsVisualCache.newsItems);
        } finally {
            server.stop();
            AppConfig.newsListUrl = savedListUrl;
        }
    }

    /** Each band of the day plays its own voices on the media stream; a pause stops them; no news list with the pref off. */
    @Test
    public void voiceNamesFollowDaySlot() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("home_character_id", 2).commit();
        // Pairs of hour and expected day slot: 9 gives 0, 15 gives 1, 3 gives 2.
        int[][] bands = {{9, 0}, {15, 1}, {3, 2}};
        for (int[] band : bands) {
            setLocalTime(band[0], 0, 0);
            assertEquals(band[1], ABCLibActivityMain.getDaySlot());
            // Files are made for the slot just computed, so playing() can match the player's
            // source.
            String[] voices = makeVoices(2, band[1]);
            // Without the speaker setting, voices go to STREAM_MUSIC, as the assertion below
            // expects.
            ActivityController<ABCLibActivityAlarm> controller = Robolectric.buildActivity(ABCLibActivityAlarm.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(voices[0], playing(voices));
            assertEquals(AudioManager.STREAM_MUSIC, players.get(players.size() - 1).getTheAudioStreamType());
            controller.pause();
            // After pausing, 3 s of looper time must create no new player; at 1 s per voice,
            // continuing playback would have created some.
            int created = players.size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertFalse(SoundPlayer.isPlaying);
            assertEquals(created, players.size());
            // Destroyed so the next band starts a fresh activity.
            controller.stop().destroy();
        }
        ABCLibActivityAlarm activity = Robolectric.buildActivity(ABCLibActivityAlarm.class).setup().get();
        touch(activity.findViewById(ViewIds.alarm_activity_top_layout));
        Intent main = shadowOf(activity).getNextStartedActivity();
        // With the auto open setting unset, the main screen gets SkipUpdate but no OpenNewsList
        // extra.
        assertTrue(main.getBooleanExtra("SkipUpdate", false));
        assertFalse(main.hasExtra("OpenNewsList"));
    }
}
