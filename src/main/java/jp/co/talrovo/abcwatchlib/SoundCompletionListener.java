/*
 * Registered on each MediaPlayer that SoundPlayer.play starts, so finished playback releases the
 * player.
 */
package jp.co.talrovo.abcwatchlib;

import android.media.MediaPlayer;

/**
 * 再生が終わったらプレイヤーを解放し、SoundPlayer.isPlaying を false に戻します。
 */
class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer mp) {
        SoundPlayer.releasePlayer();
    }
}
