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

public class ABCLibActivityMain extends FragmentActivity {

    private boolean isBusy = false;
    public long openNewsIdx = -1;
    public NewsRequestFragment topFragment = null;
    public NewsListFragment newsListFragment = null;
    public NewsDetailFragment newsDetailFragment = null;
    public NotificationSoundTypeFragment infoFragment = null;
    public VoiceListFragment menuFragment = null;
    MainPollingHandler ticker = null;
    private int elapsedMs = 0;
    boolean resumed = false;
    private int cachedCharacterId = -1;
    private int cachedHomeCharacter = -1;
    private int cachedTimeSlot = -1;
    String lastPlayedVoice = null;
    private int touchVoiceIndex = 0;
    private View.OnTouchListener touchListener = new TouchListener(this);

    public static ArrayList characterList = null;
    public static ArrayList dayVoices = null;
    public static ArrayList memorialVoices = null;

    private void updateDateTime() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Month is zero-based in Calendar, so 1 is added; the minute is padded to two digits, for
        // example 7:05.
        String string = month + 1 + "月" + day + "日";
        String string2 = hour + ":" + String.format("%02d", minute);
        String string3 = AppUtils.getDayName(dayOfWeek);
        ((TextView) findViewById(ViewIds.watch_date)).setText(Html.fromHtml(string));
        ((TextView) findViewById(ViewIds.watch_weekday)).setText(Html.fromHtml(string3));
        ((TextView) findViewById(ViewIds.watch_time)).setText(Html.fromHtml(string2));
    }

    /**
     * A stored alarm_time that does not split into exactly two parts falls back to 9:00. Parts
     * that are not numbers throw NumberFormatException.
     */
    private void updateAlarmDisplay() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean boolean1 = defaultSharedPreferences.getBoolean("alarm_enable", false);
        String[] split = defaultSharedPreferences.getString("alarm_time", "9:00").split(":");
        int parseInt;
        int parseInt2;
        if (split.length == 2) {
            parseInt = Integer.parseInt(split[0]);
            parseInt2 = Integer.parseInt(split[1]);
        } else {
            parseInt = 9;
            parseInt2 = 0;
        }
        TextView textView = (TextView) findViewById(ViewIds.alarm_string);
        TextView textView2 = (TextView) findViewById(ViewIds.alarm_time);
        if (boolean1) {
            textView.setText("アラーム");
            textView2.setText(AlarmHelper.formatTime(parseInt, parseInt2));
        } else {
            textView.setText("");
            textView2.setText("");
        }
    }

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
     * The base is in 1/1024ths of the layout height and depends on the character shown on the home
     * image: 490 for character 1, 400 for character 2, 460 for all others and while nothing has
     * been shown yet (-1).
     */
    private int getTouchGuideBase() {
        int n = 460;
        switch (cachedHomeCharacter) {
            default: {
                break;
            }
            case 1: {
                n = 490;
                break;
            }
            case 2: {
                n = 400;
                break;
            }
        }
        return n;
    }

    // Guide line offset scaled to the layout height, or -1 while the layout has no height yet.
    private int computeTouchGuideMargin() {
        int height = findViewById(ViewIds.main_activity_top_layout).getHeight();
        if (height <= 0) {
            return -1;
        }
        return height * this.getTouchGuideBase() / 1024;
    }

    private boolean redirectToLogoIfNeeded() {
        boolean b = false;
        Intent intent = this.getIntent();
        if (intent == null || !intent.getBooleanExtra("SkipUpdate", false)) {
            AppUtils.logMessage("[ABCLibActivityMain]", "■アップデートを確認します。");
            AppUtils.logMessage("[ABCLibActivityMain]", "アクティビティー遷移 [ABCLibActivityLogo]");
            Intent intent2 = new Intent(this, AppConfig.newsActivity);
            intent2.putExtra("SkipLogo", true);
            this.startActivity(intent2);
            b = true;
        } else {
            AppUtils.logMessage("[ABCLibActivityMain]", "■アップデートをスキップしました。");
        }
        return b;
    }

    /**
     * Runs on every resume, so edits to the JSON file take effect the next time the activity
     * returns.
     */
    private void loadCharacterData() {
        this.loadCharacterJson();
    }

    /**
     * Reads up to four characters from keys idx_0 to idx_3; an entry is kept only when both
     * select_name and voice_name are present. characterList remains null when the file is missing
     * or empty, or has no valid entry, and showCharacterSelect then does nothing.
     */
    private void loadCharacterJson() {
        ABCLibActivityMain.characterList = null;
        final String string = String.valueOf(ABCLibApplication.externalDirPath) + "/" + "abcwn__character.json";
        if(new File(string).exists() == false) {
            AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson が見つかりません。" + string);
            return;
        }

        InputStream open = null;
        try {
            open = new FileInputStream(string);
            // available() gives the whole size for a local file, and one read() call fills the
            // buffer. The bytes are decoded with the platform default charset.
            final int available = open.available();
            if (available > 0) {
                final byte[] array = new byte[available];
                open.read(array);
                final String s = new String(array);
                if (s != null) {
                    final JSONObject json = new JSONObject(s);
                    if (json != null) {
                        AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson を読み込みました。");
                        for (int n = 0; n < 4; ++n) {
                            final CharacterInfo info = new CharacterInfo();
                            final String format = String.format(Locale.JAPANESE, "idx_%d", n);
                            if (!json.isNull(format)) {
                                final JSONObject object = json.getJSONObject(format);
                                if (object != null && !object.isNull("select_name") && !object.isNull("voice_name")) {
                                    info.characterId = n;
                                    info.name = object.getString("select_name");
                                    info.description = object.getString("voice_name");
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
        catch (IOException ex5) {
            AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson : io error : " + ex5.toString());
        }
        catch (JSONException ex7) {
            AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson : json error : " + ex7.toString());
        }
        finally {
            if (open != null) {
                try {
                    open.close();
                }
                catch (IOException ex2) {
                    AppUtils.logMessage("[ABCLibActivityMain]", "CaracterJson : close error : " + ex2.toString());
                }
            }
        }
    }

    /**
     * After loading, dayVoices always holds exactly 5 entries. Missing or bad ones use year 3000
     * placeholders, so findDayVoiceIndex can index 0 to 4 without a bounds check.
     */
    private void loadDayVoices() {
        this.loadDayVoiceJson();
        if (ABCLibActivityMain.dayVoices == null) {
            ABCLibActivityMain.dayVoices = new ArrayList();
            for (int i = 0; i < 5; ++i) {
                final EventInfo element2 = new EventInfo();
                element2.text = "日付ボイス " + i;
                element2.year = 3000;
                element2.month = 1;
                element2.day = i;
                ABCLibActivityMain.dayVoices.add(element2);
            }
        }
    }

    /**
     * Any failure before the loop leaves dayVoices null; an entry that cannot be read inside the
     * loop becomes a placeholder like a missing one.
     */
    private void loadDayVoiceJson() {
        final String s = ABCLibApplication.externalDirPath+"/"+"abcwn__day_voice.json";
        ABCLibActivityMain.dayVoices = null;
        final File file = new File(s);
        InputStream open = null;
        if(file.exists()) {
            try {
                open = new FileInputStream(s);
                final int available = open.available();
                if (available > 0) {
                    final byte[] array = new byte[available];
                    open.read(array);
                    final String s2 = new String(array);
                    if (s2 != null) {
                        final JSONObject json = new JSONObject(s2);
                        if(json != null) {
                            AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson を読み込みました。");
                            ABCLibActivityMain.dayVoices = new ArrayList();
                            for (int n = 0; n < 5; ++n) {
                                final EventInfo element2 = new EventInfo();
                                final String format = String.format(Locale.JAPANESE, "idx_%d", n);
                                final boolean isNull = json.isNull(format);
                                final boolean b2 = false;
                                boolean b3;
                                try {
                                    if (!isNull) {
                                        final JSONObject nestedElement = json.getJSONObject(format);
                                        b3 = b2;
                                        if (nestedElement != null) {
                                            b3 = b2;
                                            if (!nestedElement.isNull("title")) {
                                                b3 = b2;
                                                if (!nestedElement.isNull("year")) {
                                                    b3 = b2;
                                                    if (!nestedElement.isNull("month")) {
                                                        b3 = b2;
                                                        if (!nestedElement.isNull("day")) {
                                                            element2.text = nestedElement.getString("title");
                                                            element2.year = nestedElement.getInt("year");
                                                            element2.month = nestedElement.getInt("month");
                                                            element2.day = nestedElement.getInt("day");
                                                            b3 = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        b3 = b2;
                                    }
                                }
                                catch (JSONException ex) {
                                    b3 = b2;
                                }
                                // A missing, incomplete or unreadable entry becomes a placeholder, which
                                // keeps each voice at the index that forms its file name.
                                if (b3 == false) {
                                    AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : " + n + " 解析に失敗しました。");
                                    element2.text = "日付ボイス " + n;
                                    element2.year = 3000;
                                    element2.month = 1;
                                    element2.day = n;
                                }
                                ABCLibActivityMain.dayVoices.add(element2);
                            }
                        }
                    }
                }
            }
            catch (FileNotFoundException ex) {
                AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : file not found : " + ex.toString());
            }
            catch (IOException ex5) {
                AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : io error : " + ex5.toString());
            }
            catch (JSONException ex7) {
                AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : json error : " + ex7.toString());
            }
            finally {
                if (open != null) {
                    try {
                        open.close();
                    }
                    catch (IOException ex2) {
                        AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson : close error : " + ex2.toString());
                    }
                }
            }
        } else {
            AppUtils.logMessage("[ABCLibActivityMain]", "DayVoiceJson が見つかりません。" + s);
        }
    }

    /**
     * After loading, memorialVoices always holds exactly 44 entries, matching the loop bound in
     * findMemorialVoiceIndex.
     */
    private void loadMemorialVoices() {
        this.loadMemorialVoiceJson();
        if (ABCLibActivityMain.memorialVoices == null) {
            ABCLibActivityMain.memorialVoices = new ArrayList();
            for (int i = 0; i < 44; ++i) {
                final AlarmInfo element2 = new AlarmInfo();
                element2.text = "記念ボイス " + i;
                element2.year = 3000;
                element2.month = 1;
                element2.day = i;
                ABCLibActivityMain.memorialVoices.add(element2);
            }
        }
    }

    private void loadMemorialVoiceJson() {
        ABCLibActivityMain.memorialVoices = null;
        final String s = ABCLibApplication.externalDirPath+"/"+"abcwn__memorial_voice.json";
        InputStream open = null;
        final File file = new File(s);
        if(file.exists()) {
            try {
                open = new FileInputStream(s);
                final int available = open.available();
                if (available > 0) {
                    final byte[] array = new byte[available];
                    open.read(array);
                    final String s2 = new String(array);
                    if (s2 != null) {
                        final JSONObject json = new JSONObject(s2);
                        if (json != null) {
                            AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson を読み込みました。");
                            ABCLibActivityMain.memorialVoices = new ArrayList();
                            for (int n = 0; n < 44; ++n) {
                                final AlarmInfo element2 = new AlarmInfo();
                                final String format = String.format(Locale.JAPANESE, "idx_%d", n);
                                final boolean isNull = json.isNull(format);
                                final boolean b2 = false;
                                boolean b3;
                                try {
                                    if (!isNull) {
                                        final JSONObject nestedElement = json.getJSONObject(format);
                                        b3 = b2;
                                        if (nestedElement != null) {
                                            b3 = b2;
                                            if (!nestedElement.isNull("title")) {
                                                b3 = b2;
                                                if (!nestedElement.isNull("year")) {
                                                    b3 = b2;
                                                    if (!nestedElement.isNull("month")) {
                                                        b3 = b2;
                                                        if (!nestedElement.isNull("day")) {
                                                            element2.text = nestedElement.getString("title");
                                                            element2.year = nestedElement.getInt("year");
                                                            element2.month = nestedElement.getInt("month");
                                                            element2.day = nestedElement.getInt("day");
                                                            AppUtils.logMessage("[ABCLibActivityMain]", element2.text + " " + element2.year + "/" + element2.month + "/" + element2.day);
                                                            b3 = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        b3 = b2;
                                    }
                                }
                                catch (JSONException ex) {
                                    b3 = b2;
                                }
                                if (b3 == false) {
                                    AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : " + n + " 解析に失敗しました。");
                                    element2.text = "記念ボイス " + n;
                                    element2.year = 3000;
                                    element2.month = 1;
                                    element2.day = n;
                                }
                                ABCLibActivityMain.memorialVoices.add(element2);
                            }
                        }
                    }
                }
            }
            catch (FileNotFoundException ex3) {
                AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : file not found : " + ex3.toString());
            }
            catch (IOException ex6) {
                AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : io error : " + ex6.toString());
            }
            catch (JSONException ex8) {
                AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : json error : " + ex8.toString());
            }
            finally {
                if (open != null) {
                    try {
                        open.close();
                    }
                    catch (IOException ex2) {
                        AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson : close error : " + ex2.toString());
                    }
                }
            }
        } else {
            AppUtils.logMessage("[ABCLibActivityMain]", "MemorialVoiceJson が見つかりません。" + s);
        }
    }

    /**
     * commit() writes synchronously, so the value is saved before playback starts; the field is
     * updated afterwards so later checks match what was saved.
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
     * When b is false the busy flag is cleared as well. The static lists are shared by all
     * instances, so resetting them here clears them for every reader until the next resume reloads
     * them.
     */
    private void resetState(final boolean b) {
        if (!b) {
            this.isBusy = false;
        }
        this.openNewsIdx = -1L;
        this.topFragment = null;
        this.newsListFragment = null;
        this.newsDetailFragment = null;
        this.infoFragment = null;
        this.menuFragment = null;
        ticker = null;

        elapsedMs = 0;
        resumed = false;
        cachedCharacterId = -1;
        cachedHomeCharacter = -1;
        cachedTimeSlot = -1;
        lastPlayedVoice = null;
        touchVoiceIndex = 0;

        ABCLibActivityMain.characterList = null;
        ABCLibActivityMain.dayVoices = null;
        ABCLibActivityMain.memorialVoices = null;
    }

    /**
     * Picks one voice file by priority: a memorial voice for today's exact date, then a day voice
     * for today's month and day, then a weekday voice. When b is true a file equal to the last
     * played one is not played again; when b2 is true the chosen file is saved as last played
     * before playback.
     */
    boolean playHomeVoice(final boolean b, final boolean b2) {
        final int characterId = this.getCharacterId(false);
        final int memorialVoiceIndex = findMemorialVoiceIndex(characterId);
        String str;
        if (memorialVoiceIndex >= 0) {
            str = String.format(Locale.JAPANESE, "abcwn_voice_memorial_%02d_%02d.ogg", characterId, memorialVoiceIndex);
        }
        else {
            final int dayVoiceIndex = findDayVoiceIndex(characterId);
            if (dayVoiceIndex >= 0) {
                str = String.format(Locale.JAPANESE, "abcwn_voice_day_%02d_%02d.ogg", characterId, dayVoiceIndex);
            }
            else {
                int weekdayIndex = AppUtils.getWeekdayIndex(-1, true);
                int n;
                // A weekday index of -1 means no voice for this call to getWeekdayIndex; only
                // character 3 falls back to a second lookup with variant 2, and every other
                // character plays nothing.
                if (weekdayIndex == -1) {
                    if (characterId != 3) {
                        return false;
                    }
                    weekdayIndex = AppUtils.getWeekdayIndex(-1, false);
                    n = 2;
                }
                else {
                    // Character 3 switches between variants 0 and 1 by day of month, for example
                    // day 14 gives 0 and day 15 gives 1; the other characters always use variant
                    // 0.
                    n = characterId != 3 ? 0 : AppUtils.getDayOfMonth() % 2;
                }
                // The variant and weekday are written as single digits with no padding, for
                // example character 3, variant 1, weekday 4 gives abcwn_voice_week_03_14.ogg.
                str = String.format(Locale.JAPANESE, "abcwn_voice_week_%02d_%d%d.ogg", characterId, n, weekdayIndex);
            }
        }
        if (!b || !str.equals(this.getLastPlayedVoice(false))) {
            if (b2) {
                this.saveLastPlayedVoice(str);
            }
            return AppUtils.playVoiceFile(this, str, false);
        }
        return false;
    }

    /**
     * Returns the first entry of dayVoices that matches today's month and day, or -1. When the
     * first match has no voice for this character the search stops with -1 and later matches are
     * not checked. It needs dayVoices to hold at least 5 entries, which loadDayVoices ensures.
     */
    public static int findDayVoiceIndex(final int n) {
        if (AppUtils.isAfterLaunchDate()) {
            for (int i = 0; i < 5; ++i) {
                final EventInfo eventInfo = (EventInfo) ABCLibActivityMain.dayVoices.get(i);
                if (eventInfo != null && AppUtils.isMonthDayToday(eventInfo.month, eventInfo.day)) {
                    int n2;
                    if (AppUtils.hasDayVoice(n, i)) {
                        n2 = i;
                    }
                    else {
                        n2 = -1;
                    }
                    return n2;
                }
            }
        }
        return -1;
    }

    /**
     * The image is reloaded only when the character or time slot has changed, or when b forces it.
     * If the file cannot be decoded a plain placeholder is shown, and the cache is still updated
     * so the failed decode is not repeated on every tick.
     */
    void updateHomeImage(final boolean b) {
        final int characterId = this.getCharacterId(b);
        final int timeSlot = getTimeSlot();
        if (this.cachedHomeCharacter != characterId || this.cachedTimeSlot != timeSlot || b) {
            final ImageView imageView = (ImageView)this.findViewById(ViewIds.home_image);
            final String format = String.format(Locale.JAPANESE, "abcwn_img_home_%02d_%02d.jpg", characterId, timeSlot);
            final String string = ABCLibApplication.externalDirPath+"/"+format;
            final Bitmap File = BitmapFactory.decodeFile(string);
            if (File != null) {
                imageView.setImageBitmap(File);
            }
            else {
                imageView.setImageResource(DrawableIds._dot_white);
                AppUtils.logMessage("[ABCLibActivityMain]", "HomeVisualLoad 読み込めませんでした。" + string);
            }
            this.cachedHomeCharacter = characterId;
            this.cachedTimeSlot = timeSlot;
            AppUtils.logMessage("[ABCLibActivityMain]", "HomeVisual 設定しました。");
        }
    }

    /**
     * A touch while a voice is playing only stops playback and returns false; otherwise the next
     * touch voice is played for the area touched.
     */
    final boolean playTouchVoice(final int n, final int n2) {
        boolean b = false;
        if (SoundPlayer.isPlaying) {
            SoundPlayer.releasePlayer();
        } else {
            final int characterId = this.getCharacterId(false);
            final int touchGuideMargin = this.computeTouchGuideMargin();
            // Touches above the guide line use area 0, everything else area 1.
            int n3;
            if (touchGuideMargin >= 0) {
                if (n2 < touchGuideMargin) {
                    n3 = 0;
                } else {
                    n3 = 1;
                }
            } else {
                // With no layout height yet, every touch counts as area 1.
                n3 = 1;
            }
            // The index cycles 0, 1, 2, 0 and any value out of range restarts at 0; because it
            // advances before use, a start value of 2 plays index 0 first.
            if (this.touchVoiceIndex < 0) {
                this.touchVoiceIndex = 0;
            } else if (this.touchVoiceIndex >= 2) {
                this.touchVoiceIndex = 0;
            } else {
                ++this.touchVoiceIndex;
            }
            final int touchVoiceIndex = this.touchVoiceIndex;
            final String format = String.format(Locale.JAPANESE, "abcwn_voice_touch_%02d_%02d_%02d.ogg", characterId, n3, touchVoiceIndex);
            return AppUtils.playVoiceFile(this, format, false);
        }
        return b;
    }

    /**
     * Works like findDayVoiceIndex but matches year, month and day and needs memorialVoices to
     * hold 44 entries. Placeholder entries use year 3000, so they match no present-day date.
     */
    public static int findMemorialVoiceIndex(final int n) {
        if (AppUtils.isAfterLaunchDate()) {
            for (int i = 0; i <44  ; ++i) {
                final AlarmInfo alarmInfo = (AlarmInfo) ABCLibActivityMain.memorialVoices.get(i);
                if (alarmInfo != null && AppUtils.isSameDate(alarmInfo.year, alarmInfo.month, alarmInfo.day)) {
                    int n2;
                    if (AppUtils.hasMemorialVoice(n, i)) {
                        n2 = i;
                    }
                    else {
                        n2 = -1;
                    }
                    return n2;
                }
            }
        }
        return -1;
    }

    /**
     * When the field is null or empty, or b is true, it is reloaded from preferences; it can still
     * come back as the empty string, which matches no voice file name.
     */
    private String getLastPlayedVoice(final boolean b) {
        if (this.lastPlayedVoice == null || this.lastPlayedVoice.equals("") || b) {
            this.lastPlayedVoice = PreferenceManager.getDefaultSharedPreferences(this).getString("last_play_week_voice_filename", "");
        }
        return this.lastPlayedVoice;
    }

    /**
     * -1 means not loaded yet; 0 is the default when nothing has been saved. Only calls with b set
     * to true pick up a changed preference.
     */
    private int getCharacterId(final boolean b) {
        if (this.cachedCharacterId == -1 || b) {
            this.cachedCharacterId = PreferenceManager.getDefaultSharedPreferences(this).getInt("home_character_id", 0);
        }
        return this.cachedCharacterId;
    }

    /**
     * The delay is in milliseconds from now.
     */
    void scheduleAlarmAfter(final int n) {
        AlarmHelper.scheduleAlarm(this, System.currentTimeMillis() + n);
    }

    /**
     * When no load is running, news older than the window, or with a timestamp in the future, is
     * thrown away. The window is 8 s, or 4 s in debug builds, with lastUpdateTime in seconds. A
     * new load shows the request fragment, while fresh news opens the list straight away. While a
     * load is already running only the request fragment is shown.
     */
    final void showNewsPopupIfDue(final boolean b) {
        if (NewsVisualCache.newsLoader == null) {
            final long n = System.currentTimeMillis() / 1000L - NewsVisualCache.lastUpdateTime;
            long n2;
            if (MarketUtils.debug) {
                n2 = 4L;
            } else {
                n2 = 8L;
            }
            if (0L > n || n > n2) {
                NewsVisualCache.newsItems = null;
            }
            if (NewsVisualCache.newsItems == null) {
                NewsVisualCache.startNewsLoad(this, b);
                this.showTopFragment();
            } else {
                this.showNewsList(0, 0);
            }
        }
        else {
            this.showTopFragment();
        }
    }

    /**
     * Non-debug slots: 0 from 05:30 to before 17:30, 1 from 17:30 to before 19:30, 2 from 19:30
     * through 05:29. In debug builds the slot changes every minute through 0, 1, 2 so all images
     * can be checked quickly.
     */
    public static int getTimeSlot() {
        int n = 0;
        if (MarketUtils.debug) {
            n = Calendar.getInstance().get(Calendar.MINUTE) % 3;
        }
        else {
            final Calendar instance = Calendar.getInstance();
            final int value = instance.get(Calendar.YEAR);
            final int value2 = instance.get(Calendar.MONTH);
            final int value3 = instance.get(Calendar.DATE);
            final Calendar instance2 = Calendar.getInstance();
            instance2.clear();
            // clear() before set() zeroes the milliseconds, so a time of exactly 19:30:00.000
            // counts as the later slot.
            instance2.set(value, value2, value3, 19, 30, 0);
            if (instance.compareTo(instance2) >= 0) {
                n = 2;
            }
            else {
                instance2.set(value, value2, value3, 17, 30, 0);
                if (instance.compareTo(instance2) >= 0) {
                    n = 1;
                }
                else {
                    instance2.set(value, value2, value3, 5, 30, 0);
                    if (instance.compareTo(instance2) < 0) {
                        n = 2;
                    }
                }
            }
        }
        return n;
    }

    /**
     * Non-debug slots: 2 before 06:00, 0 from 06:00 to before 12:00, 1 from noon on. Debug builds
     * use the minute modulo 3, like getTimeSlot.
     */
    public static int getDaySlot() {
        int n = 0;
        if (MarketUtils.debug) {
            n = Calendar.getInstance().get(Calendar.MINUTE) % 3;
        }
        else {
            final Calendar instance = Calendar.getInstance();
            final int value = instance.get(Calendar.YEAR);
            final int value2 = instance.get(Calendar.MONTH);
            final int value3 = instance.get(Calendar.DATE);
            final Calendar instance2 = Calendar.getInstance();
            instance2.clear();
            instance2.set(value, value2, value3, 12, 0, 0);
            if (instance.compareTo(instance2) >= 0) {
                n = 1;
            }
            else {
                instance2.set(value, value2, value3, 6, 0, 0);
                if (instance.compareTo(instance2) < 0) {
                    n = 2;
                }
            }
        }
        return n;
    }

    /**
     * True only when no flag, fragment field, settings screen or tagged dialog is present. Every
     * dialog tag opened from this activity has to be listed here, or the menu key and pending news
     * could open over it.
     */
    final boolean isNoDialogShowing() {
        return !this.isBusy && this.topFragment == null && this.newsListFragment == null && this.newsDetailFragment == null && this.infoFragment == null && this.menuFragment == null && !this.isAlarmSettingsShown() && !this.isElseSettingsShown() && !AppUtils.hasFragment(this, "dialog_lstbox_debug_menu") && !AppUtils.hasFragment(this, "dialog_lstbox_function_menu") && !AppUtils.hasFragment(this, "dialog_lstbox_character_select") && !AppUtils.hasFragment(this, "dialog_lstbox_notification_sound_type") && !AppUtils.hasFragment(this, "dialog_msgbox_ok") && !AppUtils.hasFragment(this, "dialog_msgbox_okcancel") && !AppUtils.hasFragment(this, "dialog_alarm_time_picker");
    }

    final void showDebugMenu() {
        AppUtils.showListDialog(this, "dialog_lstbox_debug_menu", true, "ABC目覚ましNEWS", new AlarmMenuProvider(this));
    }

    final void showFunctionMenu() {
        AppUtils.showListDialog(this, "dialog_lstbox_function_menu", true, "ABC目覚ましNEWS", new MainMenuProvider(this));
    }

    final void showCharacterSelect() {
        if (ABCLibActivityMain.characterList != null) {
            AppUtils.showListDialog(this, "dialog_lstbox_character_select", true, "キャラクター選択", new CharacterSelectProvider(this));
        }
    }

    final void showSoundTypeSelect() {
        AppUtils.showListDialog(this, "dialog_lstbox_notification_sound_type", true, "通知音の選択", new SoundTypeProvider(this));
    }

    final void showAlarmTimePicker() {
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        final AlarmTimePickerFragment alarmTimePickerFragment = new AlarmTimePickerFragment();
        alarmTimePickerFragment.setCancelable(true);
        alarmTimePickerFragment.show(supportFragmentManager, "dialog_alarm_time_picker");
    }

    final void showAlarmSettings() {
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        final FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
        beginTransaction.addToBackStack(null);
        beginTransaction.replace(android.R.id.content, new AlarmSettingsFragment(), "preference_alarm_settings");
        beginTransaction.commit();
    }

    /**
     * Removing the fragment and also popping the back stack undoes the replace from
     * showAlarmSettings and the back-stack entry it added.
     */
    final void hideAlarmSettings() {
        final FragmentManager supportFragmentManager = this.getSupportFragmentManager();
        final Fragment fragmentByTag = supportFragmentManager.findFragmentByTag("preference_alarm_settings");
        if (fragmentByTag != null) {
            final FragmentTransaction beginTransaction = supportFragmentManager.beginTransaction();
            beginTransaction.remove(fragmentByTag);
            beginTransaction.commit();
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

    public void closeActivity() {
        AppUtils.logMessage("[ABCLibActivityMain]", "Finish");
        this.finish();
    }

    public void setNewsListScroll(final int n) {
        if (this.newsListFragment != null) {
            this.newsListFragment.scrollToPosition(n);
        }
    }

    /**
     * openNewsIdx is passed to the list and then reset to -1 even when a list already exists, so
     * one pending request opens at most once.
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
            // 4097 is TRANSIT_FRAGMENT_OPEN; the remove transactions use 8194,
            // TRANSIT_FRAGMENT_CLOSE.
            beginTransaction.setTransition(4097);
            beginTransaction.add(ViewIds.main_activity_top_layout, this.newsListFragment);
            beginTransaction.commit();
        }
        this.openNewsIdx = -1L;
    }

    public void showNewsDetail(final int newsIndex, final int listScrollPos, final int listScrollY) {
        if (this.newsDetailFragment == null) {
            this.newsDetailFragment = new NewsDetailFragment(new MainShowAction(this));
            final Bundle arguments = new Bundle();
            arguments.putInt("news_index", newsIndex);
            arguments.putInt("list_scroll_pos", listScrollPos);
            arguments.putInt("list_scroll_y", listScrollY);
            this.newsDetailFragment.setArguments(arguments);
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(4097);
            beginTransaction.add(ViewIds.main_activity_top_layout, this.newsDetailFragment);
            beginTransaction.commit();
        }
    }

    public void updateNewsDetailImage(final Drawable drawable, final long n, final long n2) {
        if (this.newsDetailFragment != null) {
            this.newsDetailFragment.onImageLoaded(drawable, n, n2);
        }
    }

    /**
     * An OpenNewsList extra asks for the list with index 0. An NCMB.Data JSON payload of type
     * "news" overrides that with its own id. A missing "type" or "id" throws JSONException, which
     * is logged and leaves any earlier value in place.
     */
    public void readIntentExtras() {
        final Intent intent = this.getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra("OpenNewsList", false)) {
                this.openNewsIdx = 0L;
            }
            try {
                final String stringExtra = intent.getStringExtra("NCMB.Data");
                if (stringExtra != null && !stringExtra.equals("")) {
                    AppUtils.logMessage("[ABCLibActivityMain]", "json : " + stringExtra);
                    final JSONObject json = new JSONObject(stringExtra);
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

    public void showTopFragment() {
        if (this.topFragment == null) {
            this.topFragment = new NewsRequestFragment(new MainRefreshAction(this));
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(4097);
            beginTransaction.add(ViewIds.main_activity_top_layout, this.topFragment);
            beginTransaction.commit();
        }
    }

    public void hideTopFragment() {
        if (this.topFragment != null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(8194);
            beginTransaction.remove(this.topFragment);
            beginTransaction.commit();
            this.topFragment = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        final int keyCode = keyEvent.getKeyCode();
        final int action = keyEvent.getAction();
        boolean b;
        // Key code 82 is KEYCODE_MENU and action 0 is ACTION_DOWN; the menu opens once per press
        // and only when nothing else is showing.
        if (keyCode == 82 && action == 0 && this.isNoDialogShowing()) {
            this.showFunctionMenu();
            b = true;
        } else {
            b = super.dispatchKeyEvent(keyEvent);
        }
        return b;
    }

    public void hideNewsList() {
        if (this.newsListFragment != null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(8194);
            beginTransaction.remove(this.newsListFragment);
            beginTransaction.commit();
            this.newsListFragment = null;
        }
    }

    public void reloadNewsList() {
        if (this.newsListFragment != null) {
            this.newsListFragment.refreshList();
        }
    }

    public void hideNewsDetail() {
        if (this.newsDetailFragment != null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(8194);
            beginTransaction.remove(this.newsDetailFragment);
            beginTransaction.commit();
            this.newsDetailFragment = null;
        }
    }

    public void showMenuFragment() {
        if (this.menuFragment == null) {
            this.menuFragment = new VoiceListFragment(new MainCloseAction(this));
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(4097);
            beginTransaction.add(ViewIds.main_activity_top_layout, this.menuFragment);
            beginTransaction.commit();
        }
    }

    public void hideMenuFragment() {
        if (this.menuFragment != null) {
            final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
            beginTransaction.setTransition(8194);
            beginTransaction.remove(this.menuFragment);
            beginTransaction.commit();
            this.menuFragment = null;
        }
    }

    /**
     * Called by the polling handler; each call counts as 200 ms. Playback resets the count, so the
     * home voice is tried only after 2000 ms of silence, about ten quiet ticks in a row.
     */
    public boolean onTick() {
        if (SoundPlayer.isPlaying) {
            this.elapsedMs = 0;
        } else {
            this.elapsedMs += 200;
        }
        // The negative check also restarts the count if elapsedMs has wrapped past
        // Integer.MAX_VALUE.
        if (this.elapsedMs < 0 || this.elapsedMs >= 2000) {
            this.elapsedMs = 0;
            // Passing true for both flags skips the voice already recorded as last played and
            // records any new one, so the same file is not repeated on every idle period.
            this.playHomeVoice(true, true);
        }
        this.updateDateTime();
        this.updateHomeImage(false);
        if (SoundPlayer.isPlaying) {
            this.showVoiceIcon();
        } else {
            this.hideVoiceIcon();
        }
        if (MarketUtils.debug) {
            this.updateTouchGuideLine();
        }
        return true;
    }

    public void applyFullscreen() {
        AppUtils.setKeyguardFlags(this.getWindow(), true);
        AppUtils.setVolumeStream(this, false);
    }

    public void refreshDisplay() {
        this.updateDateTime();
        this.updateAlarmDisplay();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        AppUtils.logMessage("[ABCLibActivityMain]", "onCreate");
        AppUtils.logIntent("[ABCLibActivityMain]", this.getIntent());
        // Intent flag 0x100000 marks a launch from recent history; the stale intent is dropped so
        // old extras such as OpenNewsList or NCMB.Data are not replayed, and getIntent() is null
        // from here on.
        if ((this.getIntent().getFlags() & 0x100000) != 0x0) {
            AppUtils.logMessage("[ABCLibActivityMain]", "■履歴から起動されました。");
            this.setIntent(null);
            AppUtils.logMessage("[ABCLibActivityMain]", "インテントをクリアしました。");
        }
        // State is reset before super.onCreate, so every field and the static voice and character
        // lists start from their defaults on each creation, before any fragment or view work.
        this.resetState(false);
        super.onCreate(bundle);
        this.requestWindowFeature(1);
        this.setContentView(LayoutIds.activity_main);
        this.getLastPlayedVoice(true);
        elapsedMs = 0;
        // Math.random() is below 1.0, so the start index is 0, 1 or 2, the same range
        // playTouchVoice cycles through.
        touchVoiceIndex = (int)(Math.random() * 3.0);
        this.updateHomeImage(true);
        this.findViewById(ViewIds.main_activity_top_layout).setOnTouchListener(touchListener);
        ((Button) findViewById(ViewIds.watch_activity_button_debug)).setOnClickListener(new MainToggleClickListener(this));
        ((Button) findViewById(ViewIds.watch_activity_button_instant_alarm)).setOnClickListener(new MainDelayedClickListener(this));
        ((ImageView) findViewById(ViewIds.watch_activity_button_menu)).setOnClickListener(new MainStopClickListener(this));
        ((ImageView) findViewById(ViewIds.watch_activity_button_news)).setOnClickListener(new MainAlarmClickListener(this));
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        AppUtils.logMessage("[ABCLibActivityMain]", "onNewIntent");
        this.setIntent(intent);
        AppUtils.logIntent("[ABCLibActivityMain]", this.getIntent());
    }

    @Override
    protected void onPause() {
        AppUtils.logMessage("[ABCLibActivityMain]", "onPause");
        super.onPause();
        this.resumed = false;
        SoundPlayer.releasePlayer();
        // Dropping the ticker reference on pause pairs with the new MainPollingHandler created on
        // every resume.
        this.ticker = null;
    }

    @Override
    public void onResume() {
        AppUtils.logMessage("[ABCLibActivityMain]", "onResume");
        AppUtils.logIntent("[ABCLibActivityMain]", this.getIntent());
        super.onResume();
        // When the intent lacks SkipUpdate, another activity is started and the rest of resume is
        // skipped, leaving resumed false and no ticker running.
        if (this.redirectToLogoIfNeeded()) {
            return;
        }
        this.resumed = true;
        this.readIntentExtras();
        AlarmHelper.refreshAlarm(this, false, false);
        this.hideDebugButtons();
        this.hideVoiceIcon();
        this.hideTouchGuideLine();
        this.loadCharacterData();
        this.loadDayVoices();
        this.loadMemorialVoices();
        this.getLastPlayedVoice(true);
        this.updateHomeImage(false);
        this.applyFullscreen();
        this.refreshDisplay();
        this.ticker = new MainPollingHandler(this);
        this.ticker.scheduleCheck(0L);
        // A pending news index opens the news view only when nothing else is on screen; otherwise
        // the activity restarts itself with the same extras plus SkipUpdate, so the next resume
        // skips the redirect and retries with a clear screen.
        if (this.openNewsIdx >= 0L) {
            if (this.isNoDialogShowing()) {
                this.showNewsPopupIfDue(true);
            } else {
                AppUtils.logMessage("[ABCLibActivityMain]", "■アクティビティーを再起動します。");
                this.finish();
                AppUtils.logMessage("[ABCLibActivityMain]", "アクティビティー遷移 [ABCLibActivityMain]");
                final Intent intent = new Intent(this, AppConfig.mainActivity);
                final Intent intent2 = this.getIntent();
                if (intent2 != null) {
                    intent.putExtras(intent2);
                }
                intent.putExtra("SkipUpdate", true);
                this.startActivity(intent);
            }
        }
        // The intent is cleared after use so a later resume does not reopen the same news item or
        // redirect again; redirectToLogoIfNeeded treats a null intent as needing the redirect.
        this.setIntent(null);
        AppUtils.logMessage("[ABCLibActivityMain]", "インテントをクリアしました。");
    }
}
