/*
 * Plays one sound file at a time through a single shared MediaPlayer held in static state. play
 * releases any current player before creating the next one. A failure while setting up or starting
 * releases the new player at once. isPlaying is the shared flag that play sets and releasePlayer
 * clears, and the completion listener calls releasePlayer when a sound ends.
 */
package jp.co.talrovo.abcwatchlib;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * ボイスを一つずつ再生するプレイヤー。再生中は isPlaying が true で、再生が終わるか解放されると false に戻ります。
 */
public class SoundPlayer {
    public static boolean isPlaying = false;
    /**
     * Holds only the newest player, so each new play releases the previous one first.
     */
    private static MediaPlayer player = null;

    /**
     * 再生中のボイスを解放してからファイルを再生します。
     * @param alarmStream true でアラームのストリーム、false でメディアのストリーム
     * @return 再生を始めた場合 true
     */
    static boolean play(String path, boolean alarmStream) {
        releasePlayer();
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Stored before prepare so that the failure path's releasePlayer also frees this
        // half-set-up player.
        player = mediaPlayer;
        try {
            mediaPlayer.setAudioStreamType(alarmStream ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(new SoundCompletionListener());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            AppUtils.logMessage("[SoundPlayer]", "再生できませんでした。" + path + " " + e.toString());
            releasePlayer();
            return false;
        }
        // The flag is set only after start returns, so it stays false while a failed attempt is
        // cleaned up.
        isPlaying = true;
        AppUtils.logMessage("[SoundPlayer]", "再生します。" + path);
        return true;
    }

    public static void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        isPlaying = false;
    }

    /**
     * 再生を止めてプレイヤーを解放します。
     */
    public static void stopPlayback() {
        // stop is called only while the flag says a sound is running. The player is released
        // either way.
        if (player != null && isPlaying) {
            player.stop();
        }
        releasePlayer();
    }
}
