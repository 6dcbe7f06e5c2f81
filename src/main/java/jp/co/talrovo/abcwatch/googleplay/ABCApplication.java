/*
 * Sets global AppConfig values, the launch activity and the version strings, before the library
 * application's own onCreate runs.
 */
package jp.co.talrovo.abcwatch.googleplay;

import jp.co.talrovo.abcwatchlib.ABCLibApplication;
import jp.co.talrovo.abcwatchlib.AppConfig;

/**
 * アプリケーションサブクラス
 *
 * アプリケーション全体の初期化を行う.
 *
 * AppConfigのグローバルパラメータ初期化を行う.
 */
public class ABCApplication extends ABCLibApplication {
    @Override
    public void onCreate() {
        // Assigned before super.onCreate, so the values are already set while it runs.
        AppConfig.launchActivity = ABCActivityLogo.class;

        AppConfig.version = "1.0.2";
        AppConfig.build = "G20150528b";

        super.onCreate();
    }

}
