/*
 * Runs the launch screen through a fixed sequence of stages: logo animation, notification-sound
 * choice, authentication, update check, content download, then the main activity. The boolean
 * stage flags are shared state. advanceFlow runs the first unfinished stage in that order, and
 * each completion path sets its flag and calls advanceFlow again. onResume re-enters advanceFlow,
 * and the dialog and lifecycle overrides forward to the helper of the first unfinished of auth,
 * update and download. onCreate marks authentication and update as done in both of its branches,
 * so of those three stages only the download stage runs.
 */
package jp.co.talrovo.abcwatch.googleplay;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.calralix.cloud.mb.NCMBAnalytics;

import jp.co.talrovo.abcwatchlib.AppConfig;
import jp.co.talrovo.abcwatchlib.AppUtils;
import jp.co.talrovo.abcwatchlib.BaseActivity;
import jp.co.talrovo.abcwatchlib.NotificationSoundTypeFragment;
import jp.co.talrovo.vamarketlib.MarketException;
import jp.co.talrovo.vamarketlib.MarketUtils;
import jp.co.talrovo.vamarketlib.dialog.ActivityDialogCallbacks;
import jp.co.talrovo.vamarketlib.callback.LifecycleHooks;
import jp.co.talrovo.vamarketlib.downloader.DownloadController;
import jp.co.talrovo.vamarketlib.autoupdate.AutoUpdater;

/**
 * アプリ起動時のロゴアクティビティー.
 *
 * ロゴ表示、通知音の選択、認証、アップデート、ダウンロードを順に進め、
 * 次のアクティビティーへ移行する.
 */
public class ABCActivityLogo extends BaseActivity {

    /**
     * Created and configured in onCreate, given every activity result, and dropped in onDestroy.
     */
    public LifecycleHooks licenseChecker = null;
    /**
     * Package-private so LogoSkipRunnable and LogoTouchListener can test it before calling
     * finishLogo.
     */
    boolean logoFinished = false;
    private boolean soundChosen = false;
    /**
     * These defaults are overwritten in onCreate, which sets every stage flag before the first
     * advanceFlow.
     */
    private boolean authDone = true;
    private boolean updateDone = true;
    private boolean downloadDone = false;
    private ActivityDialogCallbacks authFlow = null;
    private AutoUpdater updateFlow = null;
    private DownloadController downloadFlow = null;
    /**
     * Non-null only while the logo timer is pending; nulling it marks the timer as cancelled.
     */
    private Handler delayHandler = null;
    /**
     * LogoDelayHandler keeps reposting itself while this field is non-null, so clearing it, as
     * onPause does, stops the polling loop.
     */
    LogoDelayHandler downloadPoller = null;
    public NotificationSoundTypeFragment logoFragment = null;
    private View.OnTouchListener touchListener = new LogoTouchListener(this);
    private Runnable hideLogoTask = new LogoSkipRunnable(this);

    /**
     * The flag guard makes the timer and a tap advance the flow only once between them. Removing
     * the pending task stops the timer from firing again after a tap.
     */
    final void finishLogo() {
        if (!logoFinished) {
            logoFinished = true;
            if (delayHandler != null) {
                delayHandler.removeCallbacks(hideLogoTask);
                delayHandler = null;
            }
            advanceFlow();
        }
    }

    /**
     * Each branch tests one flag, so the first false flag in order decides the stage. Helpers are
     * created only when null, so calling this again for the same stage resumes that stage rather
     * than restarting it. A MarketException stops the flow here until the next call, such as from
     * onResume.
     */
    private void advanceFlow() {
        try {
            if (!logoFinished) {
                AppUtils.logMessage("[ABCLibActivityLogo]", "MainFlow : ロゴ");
                ImageView logo = (ImageView) findViewById(R.id.logo_image_view);
                logo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anm_fade_in_logo));

                /* ロゴ画像の表示を一定時間後に中断する */
                delayHandler = new Handler();
                // After 1200 ms, hideLogoTask ends the logo stage unless a tap has already done
                // so.
                delayHandler.postDelayed(hideLogoTask, 1200);
            } else if (!soundChosen) { /* 初回起動時の通知方法の読み込み */
                AppUtils.logMessage("[ABCLibActivityLogo]", "MainFlow : 通知音の選択");
                // showLogoFragment is a no-op while the fragment exists, so re-entry from onResume
                // does not add a second chooser.
                showLogoFragment();
            } else if (!authDone) {
                AppUtils.logMessage("[ABCLibActivityLogo]", "MainFlow : 認証");
                /* 認証を実行 */
                if (authFlow == null) {
                    authFlow = new ActivityDialogCallbacks(this);
                    authFlow.dispatchEvent();
                } else {
                    authFlow.onResume();
                }
            } else if (!updateDone) {
                AppUtils.logMessage("[ABCLibActivityLogo]", "MainFlow : アップデート");
                /* アップデートチェックを実行 */
                if (updateFlow == null) {
                    String title = "ABC目覚ましNEWS";
                    String agerunId = "agp0087_abcwatch";
                    int dialogBase = 10000;
                    boolean forceUpdate = true;
                    // This activity is passed both as context and as the final argument.
                    updateFlow = new AutoUpdater(this, title, agerunId, dialogBase, forceUpdate, this);
                    updateFlow.startCheck();
                } else {
                    updateFlow.cancel();
                }
            } else if (!downloadDone) {
                AppUtils.logMessage("[ABCLibActivityLogo]", "MainFlow : ダウンロード");
                /* 広告画像等のダウンロードを実行 */
                if (downloadFlow == null) {
                    int versionCode = 1;
                    String topUrl = AppConfig.downloadTopUrl;
                    String listFileName = "___DL.json";
                    downloadFlow = new DownloadController();
                    int notificationIcon = R.drawable.__vamarketlib__dl_notification;
                    int dialogBase = 10000;
                    int notificationId = 10000;
                    boolean forceCheck = true;
                    // The download-related overrides below clear downloadFlow; completion moves on
                    // to the main activity, while failure or cancellation finishes this activity.
                    downloadFlow.beginDownload(this, getClass().getName(), "ABC目覚ましNEWS", versionCode,
                            topUrl, listFileName, null, forceCheck, dialogBase, notificationId, notificationIcon, this, false);
                } else {
                    downloadFlow.onResume();
                }

                /* ダウンロード中ステータスを定期的に同期する */
                downloadPoller = new LogoDelayHandler(this);
                downloadPoller.scheduleCheck(0);
            } else {
                AppUtils.logMessage("[ABCLibActivityLogo]", "MainFlow : 次のアクティビティへ遷移");
                /* 次のアクティビティーへ移行 */
                openMainActivity();
            }
        } catch (MarketException e) {
            // The exception text is shown and no stage flag changes.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by LogoDelayHandler on each tick; it does nothing once a download callback has
     * cleared downloadFlow.
     */
    final void pollDownloadFlow() {
        if (downloadFlow != null) {
            downloadFlow.updateProgress(this);
        }
    }

    /**
     * Every extra of the launching intent is copied before SkipUpdate is added. finish removes
     * this screen, so Back from the main activity does not return here.
     */
    private void openMainActivity() {
        AppUtils.logMessage("[ABCLibActivityLogo]", "アクティビティー遷移 [ABCLibActivityMain]");
        Intent intent = new Intent(this, AppConfig.mainActivity);
        Intent origIntent = getIntent();
        if (origIntent != null) {
            intent.putExtras(origIntent);
        }
        /* メインではアップデートチェックを飛ばす */
        intent.putExtra("SkipUpdate", true);
        startActivity(intent);
        AppUtils.logMessage("[ABCLibActivityLogo]", "Finish");
        finish();
    }

    /**
     * LogoFragmentListener routes the fragment's close event to hideLogoFragment.
     */
    public void showLogoFragment() {
        if (logoFragment == null) {
            logoFragment = new NotificationSoundTypeFragment(false, new LogoFragmentListener(this));
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.logo_activity_top_layout, logoFragment);
            transaction.commit();
        }
    }

    /**
     * soundChosen is set only here. The null check turns a second close into a no-op, so the flow
     * is not advanced twice.
     */
    public void hideLogoFragment() {
        if (logoFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            transaction.remove(logoFragment);
            transaction.commit();
            logoFragment = null;
            soundChosen = true;
            advanceFlow();
        }
    }

    /**
     * Each completion callback sets its flag and re-enters advanceFlow, which then picks the next
     * unfinished stage.
     */
    @Override
    public void onAuthCompleted() {
        authDone = true;
        advanceFlow();
    }

    @Override
    public void onUpdateCompleted() {
        updateDone = true;
        advanceFlow();
    }

    /**
     * A cancelled update is treated like a finished one, so startup continues.
     */
    @Override
    public void onUpdateCancelled() {
        updateDone = true;
        advanceFlow();
    }

    /**
     * downloadFlow is cleared before advancing so that pollDownloadFlow stops touching it.
     */
    @Override
    public void onDownloadCompleted() {
        downloadFlow = null;
        downloadDone = true;
        advanceFlow(); // 次のアクティビティへ移行
    }

    /**
     * The activity ends without opening the main screen.
     */
    @Override
    public void onDownloadFailed() {
        downloadFlow = null;
        finish(); // アプリ終了
    }

    @Override
    public void onDownloadCancelled() {
        downloadFlow = null;
        finish(); // アプリ終了
    }

    /**
     * The checker sees the result before the base class does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (licenseChecker != null) {
            licenseChecker.onActivityResult(this, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The checker is set up before super.onCreate, with fixed arguments. The stage flags are
     * computed here, but nothing starts until onResume calls advanceFlow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        licenseChecker = new jp.co.talrovo.billing.BillingHelper();
        licenseChecker.onNotify(this, 99999, "MIIBIjANBgkqhkiG9w0GOMKFGWXOMY3ALDHLEoSCOBTWqaVs9Sz21+VhF9qvIW7D32zkB8vnCVn338iZZ0ef78fTJN0LIZdpfruvWMjkB0ohWhLHOVQi87PWDvJZnz0ZgfuwKdO4NwtUUbBt6uytSxYDBFbQtVPUMuh04h8yO6ldFHcIxuRBqGh0mGHQ+XpmrYXeUVS0am2b92wMK4jukDl40OY+2yedu2l09/N2ojt1p3GClCgXZxdGEt/t3AjD9YExGzk3vacssC41LbDjNUIA0WphTxj+gWocaZa6ljLrgc0S27L/LmzO59T2JPbCkwQOjdAAkJUCc15m402hRtZrioh+p7lJ/6gLkYangc5Z8q6CdlM6BXm39DTYAZ2QCyRWJWAF");
        AppUtils.logMessage("[ABCLibActivityLogo]", "onCreate");
        AppUtils.logIntent("[ABCLibActivityLogo]", getIntent());

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.getStringExtra("NCMB.Data") != null) {
            // デバイスにGCMプッシュ通知が届いたときの開封確認（NCMB）
            NCMBAnalytics.trackAppOpened(intent);
            AppUtils.logMessage("[ABCLibActivityLogo]", "★通知を開きました。");
        }

        /* オプション：起動ロゴをスキップするフラグを読み出す */
        boolean skipLogo = false;
        if (intent != null) {
            skipLogo = intent.getBooleanExtra("SkipLogo", false);
        }

        /* 環境設定でロゴ表示が有効か設定を読み出す */
        boolean showLogo;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        showLogo = pref.getBoolean("show_launch_logo", true);
        // The logo is skipped if either source disables it: for example, show_launch_logo true
        // with SkipLogo true still skips it.
        if (!showLogo || skipLogo) {
            logoFinished = true;
        } else {
            logoFinished = false;
        }

        // This literal is non-empty, so the else branch runs and leaves only the download stage
        // pending among auth, update and download.
        String agerunId = "agp0087_abcwatch";
        if (agerunId == null || agerunId.equals("")) {
            authDone = true;
            updateDone = true;
            downloadDone = true;
            if (MarketUtils.debug) {
                if (logoFinished) { // falseの場合はロゴ中なのでトーストとか呼び出さない
                    Toast.makeText(this, "アップデート", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            authDone = true;
            updateDone = true;
            downloadDone = false;
        }

        /* 通知方法が未設定ならば通知方法選択ダイアログを表示 */
        int soundType = pref.getInt("notification_sound_type", -1);
        // Only 0, 1 and 2 count as a stored choice; the default -1, or a value such as 3, brings
        // up the chooser.
        if (soundType < 0 || soundType > 2) {
            soundChosen = false;
        } else {
            soundChosen = true;
        }

        // The touch listener on the top layout lets a tap end the logo stage early.
        setContentView(R.layout.activity_logo);
        View view = findViewById(R.id.logo_activity_top_layout);
        view.setOnTouchListener(touchListener);
    }

    /**
     * The request goes to the helper of the first unfinished stage. null is returned when that
     * helper is missing or every stage is done.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (!authDone) { // 認証
            if (authFlow != null) {
                return authFlow.createDialog(id, args);
            }
        } else if (!updateDone) { // アップデート(AutoUpdaterクラス)
            if (updateFlow != null) {
                return updateFlow.createDialog(id, args);
            }
        } else if (!downloadDone) { // ダウンロード
            if (downloadFlow != null) {
                return downloadFlow.createDialog(this, id, args);
            }
        }
        return null;
    }

    /**
     * Only the helper of the current stage is released; afterwards every helper reference is
     * dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!authDone) { // 認証
            if (authFlow != null) {
                authFlow.release();
            }
        } else if (!updateDone) { // アップデート(AutoUpdaterクラス)
            if (updateFlow != null) {
                updateFlow.release();
            }
        } else if (!downloadDone) { // ダウンロード
            if (downloadFlow != null) {
                downloadFlow.release();
            }
        }
        authFlow = null;
        updateFlow = null;
        downloadFlow = null;
        if (licenseChecker != null) {
            licenseChecker.onStart(this);
            licenseChecker = null;
        }
    }

    /**
     * A cancelled logo timer is rebuilt on resume, because advanceFlow with logoFinished still
     * false replays the animation and posts a fresh 1200 ms timer. While the sound chooser is open
     * (soundChosen false), helpers are left alone. The poller is cleared in every case.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (!logoFinished) { // ロゴ表示中はロゴ表示タイマーを終了
            if (delayHandler != null) {
                delayHandler.removeCallbacks(hideLogoTask);
                delayHandler = null;
            }
        } else if (soundChosen) { // 通知音選択ダイアログ表示中は何もしない
            if (!authDone) { // 認証
                if (authFlow != null) {
                    authFlow.onPause();
                }
            } else if (!updateDone) { // アップデート(AutoUpdaterクラス)
                if (updateFlow != null) {
                    updateFlow.stopProgress();
                }
            } else if (!downloadDone) { // ダウンロード
                if (downloadFlow != null) {
                    downloadFlow.reset();
                }
            }
        }
        downloadPoller = null;
    }

    /**
     * Uses the same stage routing as onCreateDialog.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (!authDone) { // 認証
            if (authFlow != null) {
                authFlow.prepareDialog(id, dialog, args);
            }
        } else if (!updateDone) { // アップデート(AutoUpdaterクラス)
            if (updateFlow != null) {
                updateFlow.prepareDialog(id, dialog, args);
            }
        } else if (!downloadDone) { // ダウンロード
            if (downloadFlow != null) {
                downloadFlow.updateDialog(id, dialog, args);
            }
        }
    }

    /**
     * After onCreate this starts the flow; after a pause it resumes the current stage.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.setKeyguardFlags(getWindow(), true);
        AppUtils.setVolumeStream(this, false);

        advanceFlow();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
