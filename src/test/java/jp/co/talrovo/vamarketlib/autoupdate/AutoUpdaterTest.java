/*
 * Runs AutoUpdater against a local version-check server that serves release data and an APK from
 * stubs/data/versioncheck. Each check builds a new CallerActivity, which routes showDialog to the
 * updater's createDialog and counts the listener ends onUpdateCompleted and onUpdateCancelled. A
 * test waits, idling the main looper, until an update prompt shows or a listener fires, then
 * presses prompt buttons and checks the install intent, the downloaded file and the counters.
 * setUp points MarketUtils.versionCheckUrl at the server and tearDown restores it.
 */
package jp.co.talrovo.vamarketlib.autoupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import jp.co.talrovo.abcwatchlib.BaseActivity;
import jp.co.talrovo.vamarketlib.MarketUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import standin.VersionCheckServer;

/** Version check against the stand-in, update dialog, APK download and install intent. */
@RunWith(RobolectricTestRunner.class)
public class AutoUpdaterTest {

	/** The caller: an activity that routes its dialogs to the updater and counts the ends of the flow. */
	public static class CallerActivity extends BaseActivity {
		/**
		 * Assigned by check() after setup, before startCheck can request a dialog.
		 */
		AutoUpdater updater;
		/**
		 * Per-activity counters; since check() builds a new activity, each check starts both at
		 * zero.
		 */
		int completed;
		int cancelled;

		/** Robolectric's showDialog asks the one-argument form. */
		@Override
		public Dialog onCreateDialog(int id) {
			return updater.createDialog(id, null);
		}

		@Override
		public void onUpdateCompleted() {
			completed++;
		}

		@Override
		public void onUpdateCancelled() {
			cancelled++;
		}
	}

	/**
	 * Folder the server serves from: the release data, with the APK under apk/.
	 */
	private static final File DATA = new File("stubs/data/versioncheck");
	private VersionCheckServer server;
	private CallerActivity activity;
	/**
	 * Captured before setUp overwrites the static, so tearDown can restore it.
	 */
	private final String defaultUrl = MarketUtils.versionCheckUrl;

	@Before
	public void setUp() throws Exception {
		server = (VersionCheckServer) new VersionCheckServer(DATA).start();
		MarketUtils.versionCheckUrl = server.url() + "/check";
	}

	@After
	public void tearDown() {
		server.stop();
		MarketUtils.versionCheckUrl = defaultUrl;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of idle and a 10 ms sleep, about five seconds, delivering work posted
		// from background threads; the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Starts the check for gameId from a new caller (an activity keeps the dialog it made for an id)
	 * and waits until the update dialog shows or the listener is called.
	 */
	private AlertDialog check(String gameId, boolean forceUpdate) throws InterruptedException {
		activity = Robolectric.buildActivity(CallerActivity.class).setup().get();
		// The activity is both the updater's context and its listener; forceUpdate picks the
		// negative button's label and outcome.
		activity.updater = new AutoUpdater(activity, "更新", gameId, 10000, forceUpdate, activity);
		activity.updater.startCheck();
		// Either end stops the wait: a listener call means no prompt will appear.
		await(() -> activity.completed + activity.cancelled > 0 || updateDialog() != null);
		return updateDialog();
	}

	private static AlertDialog updateDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is also an AlertDialog, so the download spinner is excluded, along with
		// any dismissed dialog; only a showing update prompt counts.
		return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
	}

	private static boolean spinnerShowing() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	@Test
	public void newerVersionDownloadsApkAndStartsInstaller() throws Exception {
		AlertDialog dialog = check("agp0087_abcwatch", false);
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.startsWith("アプリケーションの新しいバージョンが見つかりました。\n\n"));
		assertTrue(message, message.contains("・ニュースの表示を改善しました。"));
		assertEquals("アップデート", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// Pressing update starts the download; its end shows up as an activity start recorded on
		// the application.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowApplication app = shadowOf(activity.getApplication());
		await(() -> app.peekNextStartedActivity() != null);

		Intent install = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// Canonical files are compared so path spelling does not matter; the APK lands directly in
		// the external cache directory.
		assertEquals(activity.getExternalCacheDir().getCanonicalFile(), apk.getParentFile().getCanonicalFile());
		assertArrayEquals(Files.readAllBytes(new File(DATA, "apk/abcwatch-1.0.3.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		// After the installer is started the flow ends through onUpdateCompleted, with the spinner closed.
		assertEquals(1, activity.completed);
		assertEquals(0, activity.cancelled);
		assertFalse(spinnerShowing());
	}

	@Test
	public void aFailedApkDownloadStartsNoInstallerAndLeavesNoFile() throws Exception {
		AlertDialog dialog = check("agp0087_abcwatch", false);
		// Stopping the server after the prompt appears makes the APK download fail.
		server.stop();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A failed download still ends through onUpdateCompleted, not onUpdateCancelled.
		await(() -> activity.completed > 0);
		assertNull(shadowOf(activity.getApplication()).peekNextStartedActivity());
		// The empty cache directory shows no partial APK was kept.
		assertEquals(0, activity.getExternalCacheDir().list().length);
		assertFalse(spinnerShowing());
	}

	@Test
	public void noUpdateUnknownGameAndServerErrorEndAsFailure() throws Exception {
		// Three checks, each expected to end without a prompt; the third runs against a server
		// that answers 500.
		String[] gameIds = {"agp0001_sample", "agp9999_unknown", "agp0087_abcwatch"};
		for (int i = 0; i < gameIds.length; i++) {
			if (i == 2) { // a server on a folder without the releases file answers 500
				server.stop();
				server = (VersionCheckServer) new VersionCheckServer(new File(DATA, "apk")).start();
				MarketUtils.versionCheckUrl = server.url() + "/check";
			}
			// Each case must end with exactly one completed call and no cancel, on its own fresh
			// activity.
			assertNull(gameIds[i], check(gameIds[i], false));
			assertEquals(gameIds[i], 1, activity.completed);
			assertEquals(0, activity.cancelled);
			assertFalse(spinnerShowing());
		}
		assertNull(shadowOf(activity.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void cancelReportsCancelledAndIgnoreReportsFailure() throws Exception {
		// Without forceUpdate the negative button reads キャンセル and reports cancelled; with it, the
		// button reads 無視 and reports completed.
		AlertDialog dialog = check("agp0087_abcwatch", false);
		assertEquals("キャンセル", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the click posts, which is what calls the listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.cancelled);
		assertEquals(0, activity.completed);

		dialog = check("agp0087_abcwatch", true);
		assertEquals("無視", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.cancelled);
		assertEquals(1, activity.completed);
		// Neither negative choice starts an installer.
		assertNull(shadowOf(activity.getApplication()).peekNextStartedActivity());
	}
}
