/*
 * Runs the main watch screen: it shows the clock, the alarm time and a home image, plays character
 * voices, and hosts the news, voice-list and settings screens as fragments. On each resume it
 * first checks whether to hand off to the launch activity. Otherwise it reads any news request
 * from the intent and loads the character, day-voice and memorial-voice JSON files into static
 * lists. It then starts a MainPollingHandler whose calls to onTick refresh the screen and try a
 * home voice after 2000 ms of counted idle time. The fragment fields are non-null only while their
 * fragment is added, and isNoDialogShowing reads them together with the dialog tags to decide
 * whether the menu key or a news popup may open. Preferences hold the chosen character, the last
 * played voice and the alarm settings; this class reads them and writes only the last played
 * voice.
 */
package jp.co.talrovo.abcwatchlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.talrovo.vamarketlib.MarketUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields hold per-instance screen and cache state; the three static lists are shared with the rest
 * of the program through the static finders below.
 */
public class ABCLibActivityMain extends FragmentActivity {

    /**
     * Read by isNoDialogShowing, where true blocks the menu key and the news popup;
     * resetState(false) clears it.
     */
    private boolean isBusy = false;
    /**
     * -1 means no news item is waiting to open; readIntentExtras sets it to 0 or to a pushed id,
     * onResume acts when it is 0 or more, and showNewsList hands it to the list fragment and then
     * resets it.
     */
    public long openNewsIdx = -1;
    /**
     * Each fragment field is set by its show method only when it is null and cleared by its hide
     * method after removal, so a second show call while the fragment is up adds nothing.
     */
    public NewsRequestFragment newsRequestFragment = null;
    public NewsListFragment newsListFragment = null;
    public NewsDetailFragment newsDetailFragment = null;
    public NotificationSoundTypeFragment soundTypeFragment = null;
    public VoiceListFragment voiceListFragment = null;
    /**
     * A new handler is made on each resume and the reference is dropped on pause and in
     * resetState.
     */
    MainPollingHandler ticker = null;
    /**
     * Idle time counted by onTick in 200 ms steps; it goes back to 0 while a sound is playing and
     * after each home voice attempt.
     */
    private int elapsedMs = 0;
    /**
     * True from the end of a resume that did not redirect until the next onPause.
     */
    boolean resumed = false;
    /**
     * -1 means the preference has not been read yet; getCharacterId fills it on first use.
     */
    private int cachedCharacterId = -1;
    /**
     * The character and time slot of the home image now on screen, both -1 until the first load so
     * that load always runs; getTouchGuideBase also keys on cachedHomeCharacter.
     */
    private int cachedHomeCharacter = -1;
    private int cachedTimeSlot = -1;
    /**
     * In-memory copy of the last_play_week_voice_filename preference, kept in step by
     * saveLastPlayedVoice and refilled by getLastPlayedVoice.
     */
    String lastPlayedVoice = null;
    /**
     * Position in the three-step touch voice cycle 0, 1, 2; onCreate starts it at a random step.
     */
    private int touchVoiceIndex = 0;
    private View.OnTouchListener touchListener = new TouchListener(this);

    /**
     * Null until loadCharacterJson finds at least one complete entry, and it stays null when the
     * file is missing; showCharacterSelect does nothing in that case.
     */
    public static ArrayList characterList = null;
    /**
     * After loadDayVoices it holds exactly 5 entries, whether or not the file could be read;
     * findDayVoiceIndex reads that many without a null check on the list.
     */
    public static ArrayList dayVoices = null;
    /**
     * After loadMemorialVoices it holds exactly 44 entries; findMemorialVoiceIndex reads that many
     * by index.
     */
    public static ArrayList memorialVoices = null;

    /**
     * Reads the current time once and writes date, weekday and time into three text views; onTick
     * calls it on every tick so the clock follows the minute.
     */
    private void updateDateTime() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Both operands are ints, so month + 1 is added before string concatenation;
        // Calendar.MONTH is zero-based, so March (2) is shown as 3.
        String dateText = month + 1 + "月" + day + "日";
        // Only the minute is zero-padded: 7:03 becomes "7:03" and 17:45 stays "17:45".
        String timeText = hour + ":" + String.format("%02d", minute);
        String weekdayText = AppUtils.getDayName(dayOfWeek);
        ((TextView) findViewById(ViewIds.watch_date)).setText(Html.fromHtml(dateText));
        ((TextView) findViewById(ViewIds.watch_weekday)).setText(Html.fromHtml(weekdayText));
        ((TextView) findViewById(ViewIds.watch_time)).setText(Html.fromHtml(timeText));
    }

    /**
     * Shows the saved alarm time when the alarm is enabled and blanks both views otherwise; the
     * time is read from preferences as an "H:MM" string with "9:00" as the default.
     */
    private void updateAlarmDisplay() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean alarmEnabled = defaultSharedPreferences.getBoolean("alarm_enable", false);
        String[] timeParts = defaultSharedPreferences.getString("alarm_time", "9:00").split(":");
        int hour;
        int minute;
        // A value without exactly one colon falls back to 9:00 rather than using part of the
        // string.
        if (timeParts.length == 2) {
            hour = Integer.parseInt(timeParts[0]);
            minute = Integer.parseInt(timeParts[1]);
        } else {
            hour = 9;
            minute = 0;
        }
        TextView labelView = (TextView) findViewById(ViewIds.alarm_string);
        TextView timeView = (TextView) findViewById(ViewIds.alarm_time);
        if (alarmEnabled) {
            labelView.setText("アラーム");
            timeView.setText(AlarmHelper.formatTime(hour, minute));
        } else {
            labelView.setText("");
            timeView.setText("");
        }
    }

    /**
     * The two debug buttons are hidden unless MarketUtils.debug is set; nothing in this class
     * shows them again.
     */
    private void hideDebugButtons() {
        if (!MarketUtils.debug) {
            ((Button)findViewById(ViewIds.watch_activity_button_debug)).setVisibility(View.GONE);
            ((Button)findViewById(ViewIds.watch_activity_button_instant_alarm)).setVisibility(View.GONE);
        }
    }

    private void showVoiceIcon() {
        ((ImageView)findViewById(ViewIds.voice_icon)).setVisibility(View.VISIBLE);
    }

    private void hideVoiceIcon() {
        ((ImageView)findViewById(ViewIds.voice_icon)).setVisibility(View.GONE);
    }

    /**
     * Places the guide line at the same y that playTouchVoice uses to split the screen into two
     * touch areas; onTick calls it only in debug mode.
     */
    private void updateTouchGuideLine() {
        int touchGuideMargin = computeTouchGuideMargin();
        if (touchGuideMargin < 0) {
            hideTouchGuideLine();
        } else {
            showTouchGuideLine();
            ImageView imageView = (ImageView)findViewById(ViewIds.touch_guide_line);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            layoutParams.topMargin = touchGuideMargin;
            imageView.setLayoutParams(layoutParams);
        }
    }

    private void showTouchGuideLine() {
        ((ImageView)findViewById(ViewIds.touch_guide_line)).setVisibility(View.VISIBLE);
    }

    private void hideTouchGuideLine() {
        ((ImageView)findViewById(ViewIds.touch_guide_line)).setVisibility(View.GONE);
    }

    /**
     * Returns the guide line position in 1024ths of the layout height for the character whose home
     * image is on screen: 490 for character 1, 400 for character 2 and 460 for any other value,
     * including -1 before the first load.
     */
    private int getTouchGuideBase() {
        int base = 460;
        switch (cachedHomeCharacter) {
            default: {
                break;
            }
            case 1: {
                base = 490;
                break;
            }
            case 2: {
                base = 400;
                break;
            }
        }
        return base;
    }

    // Guide line offset scaled to the layout height, or -1 while the layout has no height yet.
    private int computeTouchGuideMargin() {
        int height = findViewById(ViewIds.main_activity_top_layout).getHeight();
        if (height <= 0) {
            return -1;
        }
        // Multiplying before dividing keeps integer precision: a layout 1280 px tall with base 460
        // gives 1280 * 460 / 1024 = 575 px.
        return height * this.getTouchGuideBase() / 1024;
    }

    /**
     * Returns true after starting the launch activity, and onResume then stops its own setup; it
     * returns false only when the intent carries SkipUpdate set to true.
     */
    private boolean redirectToLogoIfNeeded() {
        boolean redirected = false;
        Intent intent = this.getIntent();
        // A null intent also redirects, so after onResume has cleared the intent a later resume
        // without a new intent goes back through the launch activity.
        if (intent == null || !intent.getBooleanExtra("SkipUpdate", false)) {
            AppUtils.logMessage("[ABCLibActivityMain]", "■アップデートを確認します。");
            AppUtils.logMessage("[ABCLibActivityMain]", "アクティビティー遷移 [ABCLibActivityLogo]");
            Intent logoIntent = new Intent(this, AppConfig.launchActivity);
            // SkipLogo is passed so the launch activity can skip its logo on this return trip.
            logoIntent.putExtra("SkipLogo", true);
            this.startActivity(logoIntent);
            redirected = true;
        } else {
            AppUtils.logMessage("[ABCLibActivityMain]", "■アップデートをスキップしました。");
        }
        return redirected;
    }

    /**
     * Only the JSON load is needed for character data; the list may still be null afterwards.
     */
    private void loadCharacterData() {
        this.loadCharacterJson();
    }

    /**
     * Reads abcwn__character.json from the external data directory and adds one CharacterInfo per
     * complete entry under keys idx_0 to idx_3. The id stored in each entry is the key number, not
     * the list position: with idx_1 missing the list holds ids 0, 2 and 3 at positions 0, 1 and 2.
     */
    private void loadCharacterJson() {
        // Cleared first so a missing or unreadable file leaves null rather than the list from an
        // earlier resume.
        ABCLibActivityMain.characterList = null;
        final String path = String.valueOf(ABCLibApplication.externalDirPath) + "/" + "abcwn__character.json";
        if(new File(path).exists() == false) {
            AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson が見つかりません。" + path);
            return;
        }

        InputStream input = null;
        try {
            input = new FileInputStream(path);
            // The whole file is read in one buffer sized by available(); an empty file reads
            // nothing and leaves the list null.
            final int available = input.available();
            if (available > 0) {
                final byte[] bytes = new byte[available];
                input.read(bytes);
                // The String constructor without a charset decodes with the platform default.
                final String jsonText = new String(bytes);
                if (jsonText != null) {
                    final JSONObject json = new JSONObject(jsonText);
                    if (json != null) {
                        AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson を読み込みました。");
                        // Four character slots, idx_0 to idx_3; keys past idx_3 are ignored.
                        for (int n = 0; n < 4; ++n) {
                            final CharacterInfo info = new CharacterInfo();
                            final String key = String.format(Locale.JAPANESE, "idx_%d", n);
                            if (!json.isNull(key)) {
                                final JSONObject entry = json.getJSONObject(key);
                                // An entry missing either name is skipped; a value under idx_n
                                // that is not an object throws, and the catch below ends the loop
                                // while keeping the entries already added.
                                if (entry != null && !entry.isNull("select_name") && !entry.isNull("voice_name")) {
                                    info.characterId = n;
                                    info.name = entry.getString("select_name");
                                    info.voiceName = entry.getString("voice_name");
                                    // Created lazily so the list stays null when no entry
                                    // qualifies, which is the signal showCharacterSelect tests.
                                    if (ABCLibActivityMain.characterList == null) {
                                        ABCLibActivityMain.characterList = new ArrayList();
                                    }
                                    ABCLibActivityMain.characterList.add(info);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (FileNotFoundException ex) {
            AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson : file not found : " + ex.toString());
        }
        catch (IOException ex) {
            AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson : io error : " + ex.toString());
        }
        catch (JSONException ex) {
            AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson : json error : " + ex.toString());
        }
        finally {
            // The stream is closed in every path that opened it, including after a parse error.
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ex) {
                    AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson : close error : " + ex.toString());
                }
            }
        }
    }

    /**
     * Leaves dayVoices with 5 entries in every case: the parsed file, or five placeholders when
     * the file was missing or could not be read.
     */
    private void loadDayVoices() {
        this.loadDayVoiceJson();
        if (ABCLibActivityMain.dayVoices == null) {
            ABCLibActivityMain.dayVoices = new ArrayList();
            for (int i = 0; i < 5; ++i) {
                final EventInfo placeholder = new EventInfo();
                placeholder.text = "日付ボイス " + i;
                // The placeholder fields match those loadDayVoiceJson writes for a single bad
                // entry, so the list has the same shape either way.
                placeholder.year = 3000;
                placeholder.month = 1;
                placeholder.day = i;
                ABCLibActivityMain.dayVoices.add(placeholder);
            }
        }
    }

    /**
     * Any failure before the loop leaves dayVoices null; an entry that cannot be read inside the
     * loop becomes a placeholder like a missing one.
     */
    private void loadDayVoiceJson() {
        final String path = ABCLibApplication.externalDirPath+"/"+"abcwn__day_voice.json";
        // Reset first so loadDayVoices can tell from null that the file produced nothing.
        ABCLibActivityMain.dayVoices = null;
        final File file = new File(path);
        InputStream input = null;
        if(file.exists()) {
            try {
                input = new FileInputStream(path);
                // As in loadCharacterJson, the file is read in a single buffer sized by
                // available().
                final int available = input.available();
                if (available > 0) {
                    final byte[] bytes = new byte[available];
                    input.read(bytes);
                    final String jsonText = new String(bytes);
                    if (jsonText != null) {
                        final JSONObject json = new JSONObject(jsonText);
                        if(json != null) {
                            AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson を読み込みました。");
                            // The list is created before the loop, so once the JSON parses the
                            // result always has all 5 entries.
                            ABCLibActivityMain.dayVoices = new ArrayList();
                            for (int n = 0; n < 5; ++n) {
                                final EventInfo dayVoice = new EventInfo();
                                final String key = String.format(Locale.JAPANESE, "idx_%d", n);
                                boolean parsed = false;
                                // This inner try limits a bad entry to that entry; without it one
                                // malformed element would end the load and drop every later index.
                                try {
                                    if (!json.isNull(key)) {
                                        final JSONObject nestedElement = json.getJSONObject(key);
                                        if (nestedElement != null) {
                                            if (!nestedElement.isNull("title")) {
                                                if (!nestedElement.isNull("year")) {
                                                    if (!nestedElement.isNull("month")) {
                                                        if (!nestedElement.isNull("day")) {
                                                            dayVoice.text = nestedElement.getString("title");
                                                            dayVoice.year = nestedElement.getInt("year");
                                                            dayVoice.month = nestedElement.getInt("month");
                                                            dayVoice.day = nestedElement.getInt("day");
                                                            parsed = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (JSONException ex) {
                                    // parsed stays false, so the entry becomes a placeholder below.
                                }
                                // A missing, incomplete or unreadable entry becomes a placeholder, which
                                // keeps each voice at the index that forms its file name.
                                if (!parsed) {
                                    AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : " + n + " 解析に失敗しました。");
                                    dayVoice.text = "日付ボイス " + n;
                                    dayVoice.year = 3000;
                                    dayVoice.month = 1;
                                    dayVoice.day = n;
                                }
                                // Added at position n in every case, so list index n always
                                // corresponds to key idx_n.
                                ABCLibActivityMain.dayVoices.add(dayVoice);
                            }
                        }
                    }
                }
            }
            catch (FileNotFoundException ex) {
                AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : file not found : " + ex.toString());
            }
            catch (IOException ex) {
                AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : io error : " + ex.toString());
            }
            catch (JSONException ex) {
                AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : json error : " + ex.toString());
            }
            finally {
                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (IOException ex) {
                        AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : close error : " + ex.toString());
                    }
                }
            }
        } else {
            AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson が見つかりません。" + path);
        }
    }

    /**
     * Same guarantee as loadDayVoices but for 44 memorial entries stored as AlarmInfo objects.
     */
    private void loadMemorialVoices() {
        this.loadMemorialVoiceJson();
        if (ABCLibActivityMain.memorialVoices == null) {
            ABCLibActivityMain.memorialVoices = new ArrayList();
            for (int i = 0; i < 44; ++i) {
                final AlarmInfo placeholder = new AlarmInfo();
                placeholder.text = "記念ボイス " + i;
                placeholder.year = 3000;
                placeholder.month = 1;
                placeholder.day = i;
                ABCLibActivityMain.memorialVoices.add(placeholder);
            }
        }
    }

    /**
     * Same structure as loadDayVoiceJson over keys idx_0 to idx_43; each fully parsed entry is
     * also logged with its title and date.
     */
    private void loadMemorialVoiceJson() {
        // Cleared first so loadMemorialVoices can fill in placeholders when nothing was read.
        ABCLibActivityMain.memorialVoices = null;
        final String path = ABCLibApplication.externalDirPath+"/"+"abcwn__memorial_voice.json";
        InputStream input = null;
        final File file = new File(path);
        if(file.exists()) {
            try {
                input = new FileInputStream(path);
                final int available = input.available();
                if (available > 0) {
                    final byte[] bytes = new byte[available];
                    input.read(bytes);
                    final String jsonText = new String(bytes);
                    if (jsonText != null) {
                        final JSONObject json = new JSONObject(jsonText);
                        if (json != null) {
                            AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson を読み込みました。");
                            ABCLibActivityMain.memorialVoices = new ArrayList();
                            // 44 must match the loop bound in findMemorialVoiceIndex, which reads
                            // positions 0 to 43.
                            for (int n = 0; n < 44; ++n) {
                                final AlarmInfo memorialVoice = new AlarmInfo();
                                final String key = String.format(Locale.JAPANESE, "idx_%d", n);
                                boolean parsed = false;
                                try {
                                    if (!json.isNull(key)) {
                                        final JSONObject nestedElement = json.getJSONObject(key);
                                        if (nestedElement != null) {
                                            if (!nestedElement.isNull("title")) {
                                                if (!nestedElement.isNull("year")) {
                                                    if (!nestedElement.isNull("month")) {
                                                        if (!nestedElement.isNull("day")) {
                                                            memorialVoice.text = nestedElement.getString("title");
                                                            memorialVoice.year = nestedElement.getInt("year");
                                                            memorialVoice.month = nestedElement.getInt("month");
                                                            memorialVoice.day = nestedElement.getInt("day");
                                                            AppUtils.logMessage("[ABCLibActivityMain]", memorialVoice.text + " " + memorialVoice.year + "/" + memorialVoice.month + "/" + memorialVoice.day);
                                                            parsed = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (JSONException ex) {
                                    // parsed stays false, so the entry becomes a placeholder below.
                                }
                                if (!parsed) {
                                    AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : " + n + " 解析に失敗しました。");
                                    memorialVoice.text = "記念ボイス " + n;
                                    memorialVoice.year = 3000;
                                    memorialVoice.month = 1;
                                    memorialVoice.day = n;
                                }
                                ABCLibActivityMain.memorialVoices.add(memorialVoice);
                            }
                        }
                    }
                }
            }
            catch (FileNotFoundException ex) {
                AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : file not found : " + ex.toString());
            }
            catch (IOException ex) {
                AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : io error : " + ex.toString());
            }
            catch (JSONException ex) {
                AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : json error : " + ex.toString());
            }
            finally {
                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (IOException ex) {
                        AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : close error : " + ex.toString());
                    }
                }
            }
        } else {
            AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson が見つかりません。" + path);
        }
    }

    /**
     * commit() writes the preference synchronously before logging, and the field is set too so
     * getLastPlayedVoice(false) agrees without reading preferences again.
     */
    private void saveLastPlayedVoice(final String lastPlayedVoice) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("last_play_week_voice_filename", lastPlayedVoice);
        edit.commit();
        AppUtils.logMessage("[ABCLibActivityMain]", "最後に再生したウィークボイスを記憶しました。" + lastPlayedVoice);
        this.lastPlayedVoice = lastPlayedVoice;
    }

    /**
     * When keepBusy is false the busy flag is cleared as well. The static lists are shared by all
     * instances, so resetting them here clears them for every reader until the next resume reloads
     * them.
     */
    private void resetState(final boolean keepBusy) {
        // With keepBusy true the busy flag survives while every other field is reset.
        if (!keepBusy) {
            this.isBusy = false;
        }
        this.openNewsIdx = -1L;
        this.newsRequestFragment = null;
        this.newsListFragment = null;
        this.newsDetailFragment = null;
        this.soundTypeFragment = null;
        this.voiceListFragment = null;
        // Only the reference is dropped here; onPause does the same.
        ticker = null;

        elapsedMs = 0;
        resumed = false;
        cachedCharacterId = -1;
        cachedHomeCharacter = -1;
        cachedTimeSlot = -1;
        lastPlayedVoice = null;
        touchVoiceIndex = 0;

        // The static lists go back to null until the next resume reloads them.
        ABCLibActivityMain.characterList = null;
        ABCLibActivityMain.dayVoices = null;
        ABCLibActivityMain.memorialVoices = null;
    }

    /**
     * Picks one voice file by priority: a memorial voice for today's exact date, then a day voice
     * for today's month and day, then a weekday voice. When skipIfLastPlayed is true a file equal
     * to the last played one is not played again; when saveAsLastPlayed is true the chosen file is
     * saved as last played before playback.
     */
    boolean playHomeVoice(final boolean skipIfLastPlayed, final boolean saveAsLastPlayed) {
        // getCharacterId(false) uses the cached id, so a character change saved elsewhere shows up
        // here only after a reloading call. Example: character 1 with memorial index 7 gives
        // abcwn_voice_memorial_01_07.ogg.
        final int characterId = this.getCharacterId(false);
        final int memorialVoiceIndex = findMemorialVoiceIndex(characterId);
        String fileName;
        if (memorialVoiceIndex >= 0) {
            fileName = String.format(Locale.JAPANESE, "abcwn_voice_memorial_%02d_%02d.ogg", characterId, memorialVoiceIndex);
        }
        else {
            final int dayVoiceIndex = findDayVoiceIndex(characterId);
            if (dayVoiceIndex >= 0) {
                fileName = String.format(Locale.JAPANESE, "abcwn_voice_day_%02d_%02d.ogg", characterId, dayVoiceIndex);
            }
            else {
                // Weekday voices cover the case where neither a memorial nor a day voice applies.
                int weekdayIndex = AppUtils.getWeekdayIndex(-1, true);
                int variant;
                // When the first weekday lookup returns -1, only character 3 goes on, using the
                // other lookup mode and variant 2; every other character plays nothing.
                if (weekdayIndex == -1) {
                    if (characterId != 3) {
                        return false;
                    }
                    weekdayIndex = AppUtils.getWeekdayIndex(-1, false);
                    variant = 2;
                }
                else {
                    // Character 3 alternates variants by day of month: the 14th gives 0 and the
                    // 15th gives 1; other characters use variant 0.
                    variant = characterId != 3 ? 0 : AppUtils.getDayOfMonth() % 2;
                }
                // Variant and weekday are written as two adjoining digits: character 3, variant 1,
                // weekday 4 gives abcwn_voice_week_03_14.ogg.
                fileName = String.format(Locale.JAPANESE, "abcwn_voice_week_%02d_%d%d.ogg", characterId, variant, weekdayIndex);
            }
        }
        // onTick passes true for both flags, so the first attempt saves and plays the file and
        // later attempts that choose the same file return false until the choice changes, for
        // example on the next day.
        if (!skipIfLastPlayed || !fileName.equals(this.getLastPlayedVoice(false))) {
            if (saveAsLastPlayed) {
                this.saveLastPlayedVoice(fileName);
            }
            return AppUtils.playVoiceFile(this, fileName, false);
        }
        return false;
    }

    /**
     * Requires loadDayVoices to have run whenever isAfterLaunchDate is true. The first entry whose
     * month and day match today decides the result, so if that character lacks the voice, -1 is
     * returned without checking later entries.
     */
    public static int findDayVoiceIndex(final int characterId) {
        if (AppUtils.isAfterLaunchDate()) {
            for (int i = 0; i < 5; ++i) {
                final EventInfo eventInfo = (EventInfo) ABCLibActivityMain.dayVoices.get(i);
                if (eventInfo != null && AppUtils.isMonthDayToday(eventInfo.month, eventInfo.day)) {
                    // The returned index is the list position, which names the file
                    // abcwn_voice_day_CC_II.ogg in playHomeVoice.
                    return AppUtils.hasDayVoice(characterId, i) ? i : -1;
                }
            }
        }
        return -1;
    }

    /**
     * The image is reloaded only when the character or time slot has changed, or when forceReload
     * is true.
     * If the file cannot be decoded a plain placeholder is shown, and the cache is still updated
     * so the failed decode is not repeated on every tick.
     */
    void updateHomeImage(final boolean forceReload) {
        // A forced call also rereads the character id from preferences, which is how a new
        // character choice reaches the cached id.
        final int characterId = this.getCharacterId(forceReload);
        final int timeSlot = getTimeSlot();
        if (this.cachedHomeCharacter != characterId || this.cachedTimeSlot != timeSlot || forceReload) {
            final ImageView imageView = (ImageView)this.findViewById(ViewIds.home_image);
            // Example: character 2 in time slot 1 loads abcwn_img_home_02_01.jpg from the external
            // data directory.
            final String fileName = String.format(Locale.JAPANESE, "abcwn_img_home_%02d_%02d.jpg", characterId, timeSlot);
            final String path = ABCLibApplication.externalDirPath+"/"+fileName;
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            else {
                imageView.setImageResource(DrawableIds._dot_white);
                AppUtils.logMessage("[ABCLibActivityMain]", "HomeVisualLoad 読み込めませんでした。" + path);
            }
            this.cachedHomeCharacter = characterId;
            this.cachedTimeSlot = timeSlot;
            AppUtils.logMessage("[ABCLibActivityMain]", "HomeVisual 設定しました。");
        }
    }

    /**
     * A touch while a sound plays only stops it and returns false; otherwise it plays the next
     * touch voice for the area that was touched and returns the playback result.
     */
    final boolean playTouchVoice(final int x, final int y) {
        if (SoundPlayer.isPlaying) {
            SoundPlayer.releasePlayer();
        } else {
            final int characterId = this.getCharacterId(false);
            final int touchGuideMargin = this.computeTouchGuideMargin();
            // Touches above the guide line use area 0, everything else area 1.
            int area;
            if (touchGuideMargin >= 0) {
                if (y < touchGuideMargin) {
                    area = 0;
                } else {
                    area = 1;
                }
            } else {
                area = 1;
            }
            // The index advances before use in the cycle 0→1→2→0, and any out-of-range value
            // restarts at 0; starting at 2, the first tap plays index 0.
            if (this.touchVoiceIndex < 0) {
                this.touchVoiceIndex = 0;
            } else if (this.touchVoiceIndex >= 2) {
                this.touchVoiceIndex = 0;
            } else {
                ++this.touchVoiceIndex;
            }
            // Example: character 1, upper area, index 2 gives abcwn_voice_touch_01_00_02.ogg.
            final String fileName = String.format(Locale.JAPANESE, "abcwn_voice_touch_%02d_%02d_%02d.ogg", characterId, area, this.touchVoiceIndex);
            return AppUtils.playVoiceFile(this, fileName, false);
        }
        return false;
    }

    /**
     * Like findDayVoiceIndex but matches the full year, month and day through AppUtils.isSameDate,
     * and needs memorialVoices loaded with 44 entries; the first matching entry decides.
     */
    public static int findMemorialVoiceIndex(final int characterId) {
        if (AppUtils.isAfterLaunchDate()) {
            for (int i = 0; i <44  ; ++i) {
                final AlarmInfo alarmInfo = (AlarmInfo) ABCLibActivityMain.memorialVoices.get(i);
                if (alarmInfo != null && AppUtils.isSameDate(alarmInfo.year, alarmInfo.month, alarmInfo.day)) {
                    return AppUtils.hasMemorialVoice(characterId, i) ? i : -1;
                }
            }
        }
        return -1;
    }

    /**
     * When the field is null or empty, or reload is true, it is reloaded from preferences; it can
     * still come back as the empty string, which matches no voice file name.
     */
    private String getLastPlayedVoice(final boolean reload) {
        if (this.lastPlayedVoice == null || this.lastPlayedVoice.equals("") || reload) {
            this.lastPlayedVoice = PreferenceManager.getDefaultSharedPreferences(this).getString("last_play_week_voice_filename", "");
        }
        return this.lastPlayedVoice;
    }

    /**
     * -1 means not loaded yet; 0 is the default when nothing has been saved. Only calls with reload
     * set to true pick up a changed preference.
     */
    private int getCharacterId(final boolean reload) {
        if (this.cachedCharacterId == -1 || reload) {
            this.cachedCharacterId = PreferenceManager.getDefaultSharedPreferences(this).getInt("home_character_id", 0);
        }
        return this.cachedCharacterId;
    }

    /**
     * The delay is added to the current wall-clock time: 5000 schedules the alarm five seconds
     * from now.
     */
    void scheduleAlarmAfter(final int delayMs) {
        AlarmHelper.scheduleAlarm(this, System.currentTimeMillis() + delayMs);
    }

    /**
     * When no news load is running, cached news older than the limit is dropped; the method then
     * either starts a load and shows the request screen, or shows the list from the cache. While a
     * load is running it shows only the request screen.
     */
    final void showNewsPopupIfDue(final boolean useNewsState) {
        if (NewsVisualCache.newsLoader == null) {
            // lastUpdateTime is compared in seconds: an update 100 s ago gives age 100, which
            // exceeds the limit and forces a reload.
            final long age = System.currentTimeMillis() / 1000L - NewsVisualCache.lastUpdateTime;
            long maxAge;
            if (MarketUtils.debug) {
                maxAge = 4L;
            } else {
                maxAge = 8L;
            }
            // A negative age, meaning lastUpdateTime lies in the future, also discards the cache.
            if (0L > age || age > maxAge) {
                NewsVisualCache.newsItems = null;
            }
            if (NewsVisualCache.newsItems == null) {
                NewsVisualCache.startNewsLoad(this, useNewsState);
                this.showNewsRequest();
            } else {
                this.showNewsList(0, 0);
            }
        }
        else {
            // A load already in progress gets the request screen again; showNewsRequest adds
            // nothing if it is already up.
            this.showNewsRequest();
        }
    }

    /**
     * Non-debug slots: 0 from 05:30 until 17:30, 1 from 17:30 until 19:30, and 2 from 19:30 until
     * 05:30 the next morning. In debug mode the slot cycles with the minute. The slot is the
     * second number in the home image file name.
     */
    public static int getTimeSlot() {
        int slot = 0;
        if (MarketUtils.debug) {
            slot = Calendar.getInstance().get(Calendar.MINUTE) % 3;
        }
        else {
            final Calendar now = Calendar.getInstance();
            final int year = now.get(Calendar.YEAR);
            final int month = now.get(Calendar.MONTH);
            final int day = now.get(Calendar.DATE);
            final Calendar boundary = Calendar.getInstance();
            // clear() zeroes every field, so after set() the boundary has 0 milliseconds instead
            // of the current ones, and the >= tests fall exactly on the half hour.
            boundary.clear();
            boundary.set(year, month, day, 19, 30, 0);
            // Boundaries are tested latest first: at 18:00 the 19:30 test fails and the 17:30 test
            // passes, giving slot 1.
            if (now.compareTo(boundary) >= 0) {
                slot = 2;
            }
            else {
                boundary.set(year, month, day, 17, 30, 0);
                if (now.compareTo(boundary) >= 0) {
                    slot = 1;
                }
                else {
                    // Only times before 05:30 reach slot 2 here; between 05:30 and 17:30 the
                    // initial 0 is kept.
                    boundary.set(year, month, day, 5, 30, 0);
                    if (now.compareTo(boundary) < 0) {
                        slot = 2;
                    }
                }
            }
        }
        return slot;
    }

    /**
     * Non-debug slots: 0 from 06:00 until noon, 1 from noon until midnight, and 2 from midnight
     * until 06:00; it uses the same clear-then-set boundary method as getTimeSlot.
     */
    public static int getDaySlot() {
        int slot = 0;
        if (MarketUtils.debug) {
            slot = Calendar.getInstance().get(Calendar.MINUTE) % 3;
        }
        else {
            final Calendar now = Calendar.getInstance();
            final int year = now.get(Calendar.YEAR);
            final int month = now.get(Calendar.MONTH);
            final int day = now.get(Calendar.DATE);
            final Calendar boundary = Calendar.getInstance();
            boundary.clear();
            boundary.set(year, month, day, 12, 0, 0);
            if (now.compareTo(boundary) >= 0) {
                slot = 1;
            }
            else {
                boundary.set(year, month, day, 6, 0, 0);
                if (now.compareTo(boundary) < 0) {
                    slot = 2;
                }
            }
        }
        return slot;
    }

    /**
     * True only when the busy flag is clear, all five fragment fields are null, neither settings
     * screen is present and none of the seven dialog tags is found; every tag used by the show
     * methods below must appear in this list.
     */
    final boolean isNoDialogShowing() {
        return !this.isBusy && this.newsRequestFragment == null && this.newsListFragment == null && this.newsDetailFragment == null && this.soundTypeFragment == null && this.voiceListFragment == null && !this.isAlarmSettingsShown() && !this.isElseSettingsShown() && !AppUtils.hasFragment(this, "dialog_lstbox_debug_menu") && !AppUtils.hasFragment(this, "dialog_lstbox_function_menu") && !AppUtils.hasFragment(this, "dialog_lstbox_character_select") && !AppUtils.hasFragment(this, "dialog_lstbox_notification_sound_type") && !AppUtils.hasFragment(this, "dialog_msgbox_ok") && !AppUtils.hasFragment(this, "dialog_msgbox_okcancel") && !AppUtils.hasFragment(this, "dialog_alarm_time_picker");
    }

    /**
     * The tag is one that isNoDialogShowing checks, so the menu key cannot open a second menu
     * while this one is up.
     */
    final void showDebugMenu() {
        AppUtils.showListDialog(this, "dialog_lstbox_debug_menu", true, "ABC目覚ましNEWS", new AlarmMenuProvider(this));
    }

    final void showFunctionMenu() {
        AppUtils.showListDialog(this, "dialog_lstbox_function_menu", true, "ABC目覚ましNEWS", new MainMenuProvider(this));
    }

    /**
     * Without a loaded character list no selection dialog opens.
     */
    final void showCharacterSelect() {
        if (ABCLibActivityMain.characterList != null) {
            AppUtils.showListDialog(this, "dialog_lstbox_character_select", true, "キャラクター選択", new CharacterSelectProvider(this));
        }
    }

    final void showSoundTypeSelect() {
        AppUtils.showListDialog(this, "dialog_lstbox_notification_sound_type", true, "通知音の選択", new SoundTypeProvider(this));
    }

    /**
     * Shown under the tag that isNoDialogShowing checks.
     */
    final void showAlarmTimePicker() {
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        final AlarmTimePickerFragment alarmTimePickerFragment = new AlarmTimePickerFragment();
        alarmTimePickerFragment.setCancelable(true);
        alarmTimePickerFragment.show(supportFragmentManager, "dialog_alarm_time_picker");
    }

    /**
     * Replaces the whole content view and records a back stack entry, so the back key returns to
     * the watch screen; hideAlarmSettings finds the fragment by the same tag.
     */
    final void showAlarmSettings() {
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        beginTransaction.addToBackStack(null);
        beginTransaction.replace(android.R.id.content, new AlarmSettingsFragment(), "preference_alarm_settings");
        beginTransaction.commit();
    }

    /**
     * Removes the fragment and pops the back stack entry added by showAlarmSettings; if the
     * fragment is not found, nothing changes.
     */
    final void hideAlarmSettings() {
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        final Fragment fragmentByTag = supportFragmentManager.findFragmentByTag("preference_alarm_settings");
        if (fragmentByTag != null) {
            final FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            beginTransaction.remove(fragmentByTag);
            beginTransaction.commit();
            // The pop reverses the replace transaction so the back stack does not keep a stale
            // entry.
            supportFragmentManager.popBackStack();
        }
    }

    private boolean isAlarmSettingsShown() {
        return this.getSupportFragmentManager().findFragmentByTag("preference_alarm_settings") != null;
    }

    final void showElseSettings() {
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        beginTransaction.addToBackStack(null);
        beginTransaction.replace(android.R.id.content, new ElseSettingsFragment(), "preference_else_settings");
        beginTransaction.commit();
    }

    final void hideElseSettings() {
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        final Fragment fragmentByTag = supportFragmentManager.findFragmentByTag("preference_else_settings");
        if (fragmentByTag != null) {
            final FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            beginTransaction.remove(fragmentByTag);
            beginTransaction.commit();
            supportFragmentManager.popBackStack();
        }
    }

    private boolean isElseSettingsShown() {
        return this.getSupportFragmentManager().findFragmentByTag("preference_else_settings") != null;
    }

    /**
     * Used by other classes to close the screen; lifecycle callbacks then run as usual.
     */
    public void closeActivity() {
        AppUtils.logMessage("[ABCLibActivityMain]", "Finish");
        this.finish();
    }

    public void setNewsListScroll(final int position) {
        if (this.newsListFragment != null) {
            this.newsListFragment.scrollToPosition(position);
        }
    }

    /**
     * Adds the list over the top layout with the pending news index and scroll position as
     * arguments.
     */
    public void showNewsList(final int listScrollPos, final int listScrollY) {
        if (this.newsListFragment == null) {
            this.newsListFragment = new NewsListFragment(new MainReloadAction(this));
            final Bundle arguments = new Bundle();
            arguments.putLong("open_news_idx", this.openNewsIdx);
            arguments.putInt("list_scroll_pos", listScrollPos);
            arguments.putInt("list_scroll_y", listScrollY);
            this.newsListFragment.setArguments(arguments);
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            beginTransaction.add(ViewIds.main_activity_top_layout, this.newsListFragment);
            beginTransaction.commit();
        }
        // Cleared even when the list was already showing, so a pending news index is handed over
        // at most once.
        this.openNewsIdx = -1L;
    }

    /**
     * Does nothing while a detail fragment is already shown, so a second request for another item
     * is ignored until hideNewsDetail runs.
     */
    public void showNewsDetail(final int newsIndex, final int listScrollPos, final int listScrollY) {
        if (this.newsDetailFragment == null) {
            this.newsDetailFragment = new NewsDetailFragment(new MainShowAction(this));
            final Bundle arguments = new Bundle();
            arguments.putInt("news_index", newsIndex);
            arguments.putInt("list_scroll_pos", listScrollPos);
            arguments.putInt("list_scroll_y", listScrollY);
            this.newsDetailFragment.setArguments(arguments);
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            beginTransaction.add(ViewIds.main_activity_top_layout, this.newsDetailFragment);
            beginTransaction.commit();
        }
    }

    /**
     * Images that arrive after the detail screen has closed are dropped.
     */
    public void updateNewsDetailImage(final Drawable drawable, final long newsId, final long slot) {
        if (this.newsDetailFragment != null) {
            this.newsDetailFragment.onImageLoaded(drawable, newsId, slot);
        }
    }

    /**
     * Turns intent extras into a pending news index: OpenNewsList gives 0, and an NCMB.Data JSON
     * of type news gives its id, for example {"type":"news","id":12} gives 12. A JSON error is
     * logged and leaves any value already set.
     */
    public void readIntentExtras() {
        final Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("OpenNewsList", false)) {
                // Only raised to 0; an index set earlier is not lowered when the extra is false.
                this.openNewsIdx = 0L;
            }
            try {
                final String stringExtra = intent.getStringExtra("NCMB.Data");
                if (stringExtra != null && !stringExtra.equals("")) {
                    AppUtils.logMessage("[ABCLibActivityMain]", "json : " + stringExtra);
                    final JSONObject json = new JSONObject(stringExtra);
                    // getString throws when "type" is absent, which the catch below absorbs.
                    if (json.getString("type").equals("news")) {
                        this.openNewsIdx = json.getInt("id");
                    }
                }
            }
            catch (JSONException ex) {
                AppUtils.logMessage("[ABCLibActivityMain]", "json error : " + ex.toString());
            }
        }
        else {
            AppUtils.logMessage("[ABCLibActivityMain]", "intent none");
        }
    }

    /**
     * Adds the request screen over the top layout once; MainRefreshAction is passed so the
     * fragment can call back into this activity.
     */
    public void showNewsRequest() {
        if (this.newsRequestFragment == null) {
            this.newsRequestFragment = new NewsRequestFragment(new MainRefreshAction(this));
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            beginTransaction.add(ViewIds.main_activity_top_layout, this.newsRequestFragment);
            beginTransaction.commit();
        }
    }

    /**
     * The field is cleared right after commit so isNoDialogShowing sees the screen as closed at
     * once.
     */
    public void hideNewsRequest() {
        if (this.newsRequestFragment != null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            beginTransaction.remove(this.newsRequestFragment);
            beginTransaction.commit();
            this.newsRequestFragment = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        final int keyCode = keyEvent.getKeyCode();
        final int action = keyEvent.getAction();
        boolean handled;
        // The menu opens once per press and only when nothing else is showing.
        if (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_DOWN && this.isNoDialogShowing()) {
            this.showFunctionMenu();
            handled = true;
        } else {
            // Every other key and the menu key's release go to the default handling.
            handled = super.dispatchKeyEvent(keyEvent);
        }
        return handled;
    }

    /**
     * Clears the field only after scheduling the removal, so a later showNewsList can build a
     * fresh list fragment.
     */
    public void hideNewsList() {
        if (this.newsListFragment != null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            beginTransaction.remove(this.newsListFragment);
            beginTransaction.commit();
            this.newsListFragment = null;
        }
    }

    /**
     * No-op while the list is not shown.
     */
    public void reloadNewsList() {
        if (this.newsListFragment != null) {
            this.newsListFragment.refreshList();
        }
    }

    public void hideNewsDetail() {
        if (this.newsDetailFragment != null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            beginTransaction.remove(this.newsDetailFragment);
            beginTransaction.commit();
            this.newsDetailFragment = null;
        }
    }

    /**
     * The voice list gets a close action so it can remove itself through hideVoiceList.
     */
    public void showVoiceList() {
        if (this.voiceListFragment == null) {
            this.voiceListFragment = new VoiceListFragment(new MainCloseAction(this));
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            beginTransaction.add(ViewIds.main_activity_top_layout, this.voiceListFragment);
            beginTransaction.commit();
        }
    }

    public void hideVoiceList() {
        if (this.voiceListFragment != null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            beginTransaction.remove(this.voiceListFragment);
            beginTransaction.commit();
            this.voiceListFragment = null;
        }
    }

    /**
     * Called by the polling handler; each call counts as 200 ms of idle time, so a home voice
     * attempt follows 10 calls with no sound playing. It always returns true.
     */
    public boolean onTick() {
        if (SoundPlayer.isPlaying) {
            // Any playing sound restarts the idle count, so a home voice cannot start right after
            // another sound ends.
            this.elapsedMs = 0;
        } else {
            this.elapsedMs += 200;
        }
        // Resetting the count before the attempt sets up the next 2000 ms wait whether or not a
        // voice plays; a negative count is reset the same way.
        if (this.elapsedMs < 0 || this.elapsedMs >= 2000) {
            this.elapsedMs = 0;
            this.playHomeVoice(true, true);
        }
        this.updateDateTime();
        this.updateHomeImage(false);
        // The icon follows the player state on every tick.
        if (SoundPlayer.isPlaying) {
            this.showVoiceIcon();
        } else {
            this.hideVoiceIcon();
        }
        // In debug mode the guide line is repositioned each tick, since the layout height may not
        // be known at resume.
        if (MarketUtils.debug) {
            this.updateTouchGuideLine();
        }
        return true;
    }

    /**
     * Both window and audio settings go through AppUtils; onResume applies them on each resume.
     */
    public void applyFullscreen() {
        AppUtils.setKeyguardFlags(this.getWindow(), true);
        AppUtils.setVolumeStream(this, false);
    }

    /**
     * Refreshes the clock and the alarm line, which onTick does not update.
     */
    public void refreshDisplay() {
        this.updateDateTime();
        this.updateAlarmDisplay();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        AppUtils.logMessage("[ABCLibActivityMain]", "onCreate");
        AppUtils.logIntent("[ABCLibActivityMain]", this.getIntent());
        // A launch from recent history drops the stale intent so old extras such as OpenNewsList
        // or NCMB.Data are not replayed, and getIntent() is null from here on.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            AppUtils.logMessage("[ABCLibActivityMain]", "■履歴から起動されました。");
            this.setIntent(null);
            AppUtils.logMessage("[ABCLibActivityMain]", "インテントをクリアしました。");
        }
        // Runs before super.onCreate, so the static lists are null until onResume loads them.
        this.resetState(false);
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(LayoutIds.activity_main);
        // Primes the last played voice from preferences so the first home voice check compares
        // against the stored name.
        this.getLastPlayedVoice(true);
        elapsedMs = 0;
        // Math.random() is below 1.0, so the start index is 0, 1 or 2 and the first touch voice
        // varies between launches.
        touchVoiceIndex = (int)(Math.random() * 3.0);
        // The cached key is still -1 here, so the image loads and the character id is read from
        // preferences.
        this.updateHomeImage(true);
        // The listener on the top layout receives touches on the watch screen; it takes this
        // activity so it can call back, for example into playTouchVoice.
        this.findViewById(ViewIds.main_activity_top_layout).setOnTouchListener(touchListener);
        ((Button) findViewById(ViewIds.watch_activity_button_debug)).setOnClickListener(new MainToggleClickListener(this));
        ((Button) findViewById(ViewIds.watch_activity_button_instant_alarm)).setOnClickListener(new MainDelayedClickListener(this));
        ((ImageView) findViewById(ViewIds.watch_activity_button_menu)).setOnClickListener(new MainStopClickListener(this));
        ((ImageView) findViewById(ViewIds.watch_activity_button_news)).setOnClickListener(new MainAlarmClickListener(this));
    }

    /**
     * Storing the new intent lets the following onResume read its extras and pass the SkipUpdate
     * check.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        AppUtils.logMessage("[ABCLibActivityMain]", "onNewIntent");
        // getIntent() now returns the new intent for both logging and later reads.
        this.setIntent(intent);
        AppUtils.logIntent("[ABCLibActivityMain]", this.getIntent());
    }

    /**
     * Stops any voice and drops the ticker; the next resume builds a new one.
     */
    @Override
    protected void onPause() {
        AppUtils.logMessage("[ABCLibActivityMain]", "onPause");
        super.onPause();
        this.resumed = false;
        // Releasing here keeps a voice from playing on after the screen leaves the foreground.
        SoundPlayer.releasePlayer();
        // Only the reference is cleared here; onResume creates a fresh handler.
        this.ticker = null;
    }

    /**
     * Order matters: the redirect check comes first, then intent extras and the three data loads,
     * all before the ticker starts, because onTick reaches findDayVoiceIndex and
     * findMemorialVoiceIndex, which read the static lists.
     */
    @Override
    public void onResume() {
        AppUtils.logMessage("[ABCLibActivityMain]", "onResume");
        AppUtils.logIntent("[ABCLibActivityMain]", this.getIntent());
        super.onResume();
        // After a redirect the rest of setup is skipped and the intent is not cleared.
        if (this.redirectToLogoIfNeeded()) {
            return;
        }
        this.resumed = true;
        // Must run before the openNewsIdx test below, which acts on what it sets.
        this.readIntentExtras();
        AlarmHelper.refreshAlarm(this, false, false);
        this.hideDebugButtons();
        this.hideVoiceIcon();
        this.hideTouchGuideLine();
        // Loaded on every resume so files updated while the screen was away are picked up.
        this.loadCharacterData();
        this.loadDayVoices();
        this.loadMemorialVoices();
        this.getLastPlayedVoice(true);
        this.updateHomeImage(false);
        this.applyFullscreen();
        this.refreshDisplay();
        // A new handler is made on each resume and started with a delay of 0.
        this.ticker = new MainPollingHandler(this);
        this.ticker.scheduleCheck(0L);
        // With nothing else showing the news opens here; otherwise this instance finishes and a
        // fresh one starts with the same extras.
        if (this.openNewsIdx >= 0L) {
            if (this.isNoDialogShowing()) {
                this.showNewsPopupIfDue(true);
            } else {
                AppUtils.logMessage("[ABCLibActivityMain]", "■アクティビティーを再起動します。");
                this.finish();
                AppUtils.logMessage("[ABCLibActivityMain]", "アクティビティー遷移 [ABCLibActivityMain]");
                // The fresh instance opens with the same news extras and without a dialog or
                // fragment already showing.
                final Intent intent = new Intent(this, AppConfig.mainActivity);
                final Intent origIntent = this.getIntent();
                if (origIntent != null) {
                    intent.putExtras(origIntent);
                }
                // SkipUpdate keeps the new instance from redirecting to the launch activity in its
                // onResume.
                intent.putExtra("SkipUpdate", true);
                this.startActivity(intent);
            }
        }
        // Clearing the intent stops the same extras from reopening the news on a later resume;
        // with a null intent that later resume redirects through the launch activity.
        this.setIntent(null);
        AppUtils.logMessage("[ABCLibActivityMain]", "インテントをクリアしました。");
    }
}
