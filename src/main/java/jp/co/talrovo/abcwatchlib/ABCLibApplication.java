/*
 * Runs once when the process starts, before any activity. It sets up the push and market helpers
 * and resets shared static state for sound, alarm and news visuals. It then stores the
 * external-files and cache directory paths in static fields that other code reads to build file
 * paths.
 */
package jp.co.talrovo.abcwatchlib;

import android.app.Application;
import android.widget.Toast;

import java.io.File;

import jp.co.talrovo.vamarketlib.MarketUtils;

public class ABCLibApplication extends Application{
    public static String externalDirPath = null;
    public static String cacheDirPath = null;

    //全てのActivity共通データはここで初期化しましょう
    @Override
    public void onCreate() {
        //NCMBプッシュ通知対応
        ABCLibReceiverNCMB.initializeNcmb( this );

        MarketUtils.debug = false;
        MarketUtils.initialize ( this.getApplicationContext(), 10000 );

        AppUtils.resetState();
        SoundPlayer.stopPlayback();
        AlarmHelper.resetRegisteredTime();
        NewsVisualCache.reset();
        File externalDir = this.getExternalFilesDir(null);
        // Null means shared storage is unavailable, so the path stays null and the user sees a
        // long toast.
        if ( externalDir == null ){
            externalDirPath = null;
            Toast toast = Toast.makeText(this, "SD カードがマウントされていません。", Toast.LENGTH_LONG);
            toast.show();
        } else {
            externalDirPath = externalDir.toString();
        }
        File cacheDir = this.getCacheDir();
        if ( cacheDir == null ){
            cacheDirPath = null;
        }else{
            cacheDirPath = cacheDir.toString();
        }

    }
}
