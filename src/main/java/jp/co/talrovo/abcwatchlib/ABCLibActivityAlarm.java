package jp.co.talrovo.abcwatchlib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.util.Locale;

/**
 * The screen shown when the alarm fires: plays the character's alarm voices one after another
 * until it is touched, then opens the main screen.
 */
public class ABCLibActivityAlarm extends Activity implements View.OnTouchListener {

    boolean resumed = false;
    AlarmHandler pollingHandler = null;
    private int characterId = 0;
    /**
     * Not reset in onResume, so after a pause the voices go on from where they stopped; only a new
     * instance starts again from _00.
     */
    private int alarmVoiceIndex = 0;
    private boolean playFromSpeaker = false;

    /**
     * Called by the polling handler while resumed. When no voice is playing, the next of the four
     * alarm voices of the character and the current day slot is started, for example character 1
     * at 07:00 plays abcwn_voice_alarm_01_00_00.ogg to _03.ogg and round again. The index moves on
     * even when the file cannot be played, so a missing voice is skipped.
     */
    void tickAndPlay() {
        if (!SoundPlayer.isPlaying) {
            final String fileName = String.format(Locale.JAPANESE, "abcwn_voice_alarm_%02d_%02d_%02d.ogg", this.characterId, ABCLibActivityMain.getDaySlot(), this.alarmVoiceIndex);
            AppUtils.playVoiceFile(this, fileName, this.playFromSpeaker);
            this.alarmVoiceIndex = (this.alarmVoiceIndex + 1) % 4;
        }
    }

    /**
     * Stops the voice and opens the main screen, asking it for the news list when
     * alarm_auto_open_news_list is on. SkipUpdate lets the main screen read the extras instead of
     * going back to the logo.
     */
    private void openMainActivity() {
        // Stopped here as well as in onPause, so the voice ends before the main screen starts.
        SoundPlayer.stopPlayback();
        AppUtils.logMessage("[ABCLibActivityAlarm]", "アクティビティー遷移 [ABCLibActivityMain]");
        final Intent intent = new Intent(this, AppConfig.mainActivity);
        intent.putExtra("SkipUpdate", true);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alarm_auto_open_news_list", false)) {
            intent.putExtra("OpenNewsList", true);
        }
        this.startActivity(intent);
        AppUtils.logMessage("[ABCLibActivityAlarm]", "Finish");
        this.finish();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Only the first touch down opens the main screen. Returning true keeps the rest of the
        // gesture here, where it does nothing.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.openMainActivity();
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        AppUtils.logMessage("[ABCLibActivityAlarm]", "onCreate");
        AppUtils.logIntent("[ABCLibActivityAlarm]", this.getIntent());
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(LayoutIds.activity_alarm);
        // Shown over the lock screen, like the other screens.
        AppUtils.setKeyguardFlags(this.getWindow(), true);
        this.findViewById(ViewIds.alarm_activity_top_layout).setOnTouchListener(this);
    }

    @Override
    protected void onPause() {
        AppUtils.logMessage("[ABCLibActivityAlarm]", "onPause");
        super.onPause();
        // With resumed false and message 0 removed, no further tick starts a voice after the
        // screen leaves.
        this.resumed = false;
        SoundPlayer.stopPlayback();
        // AlarmHandler stops once pollingHandler is null; the next resume makes a new one.
        if (this.pollingHandler != null) {
            this.pollingHandler.removeMessages(0);
            this.pollingHandler = null;
        }
    }

    @Override
    public void onResume() {
        AppUtils.logMessage("[ABCLibActivityAlarm]", "onResume");
        super.onResume();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on each resume, so a character or speaker change made in between is used for the
        // next voice.
        this.characterId = defaultSharedPreferences.getInt("home_character_id", 0);
        // alarm_play_from_speeker plays through the alarm stream, which sounds on the speaker.
        this.playFromSpeaker = defaultSharedPreferences.getBoolean("alarm_play_from_speeker", false);
        AppUtils.setVolumeStream(this, this.playFromSpeaker);
        this.resumed = true;
        this.pollingHandler = new AlarmHandler(this);
        // A delay of 0 starts the first voice as soon as the handler runs.
        this.pollingHandler.scheduleMessage(0L);
    }
}
