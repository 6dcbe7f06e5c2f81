/*
 * Drives ABCActivityLogo under Robolectric against a local CdnServer serving a copy of the data
 * set and a bound billing store service. The tests cover the logo's timing and skip paths, the
 * first-run sound-type choice, the download of the data set, its failure paths and the billing
 * hook. Each start binds a fresh download service. runUntil advances the main looper in 16 ms
 * steps while real time passes for background work. Dialogs are found by their message text.
 */
package jp.co.talrovo.abcwatch.googleplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.talrovo.abcwatchlib.ABCLibActivityMain;
import jp.co.talrovo.abcwatchlib.AppConfig;
import jp.co.talrovo.vamarketlib.downloader.VAMarketDownloadService3;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.reflector.ForType;

import standin.BillingStoreService;
import standin.CdnServer;

/** The logo, the sound choice, the data download and the billing hook. */
@RunWith(RobolectricTestRunner.class)
// instrumentedPackages gives this class a sandbox of its own: a sandbox keeps the shadow class it
// first found for ABCActivityLogo, so in a shared one the shadow below would not be used
@Config(shadows = ABCActivityLogoTest.DialogArgsShadow.class, instrumentedPackages = "standin")
public class ABCActivityLogoTest {
	/** Robolectric's showDialog(id, args) calls only onCreateDialog(id); the framework's own passes the args. */
	@Implements(Activity.class)
	public static class DialogArgsShadow extends ShadowActivity {
		/**
		 * The Activity this shadow stands beside, used to reach the framework's own method.
		 */
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// Calls the real Activity method through reflector, so onCreateDialog and
			// onPrepareDialog receive the args that MarketUtils.showDialogWithArgs passes.
			return reflector(FrameworkActivity.class, real).showDialog(id, args);
		}
	}

	/**
	 * direct = true reaches the framework method itself rather than this shadow's override, which
	 * would call itself again.
	 */
	@ForType(value = Activity.class, direct = true)
	interface FrameworkActivity {
		boolean showDialog(int id, Bundle args);
	}

	/**
	 * The served data set. It is copied per test and is also the reference the saved files are
	 * compared with.
	 */
	private static final File DATA = new File("stubs/data/cdn" + CdnServer.TOP_PATH);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private CdnServer cdn;
	private SharedPreferences prefs;
	private ActivityController<ABCActivityLogo> lastController;
	/**
	 * Kept so tearDown can cancel every download a test started.
	 */
	private final List<VAMarketDownloadService3> services = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Binds the billing store service for the store's bind intent, so BillingHelper's
		// bindService connects to it.
		BillingStoreService store = Robolectric.setupService(BillingStoreService.class);
		// 100 MiB of free space by default, so the space check passes unless a test lowers it.
		freeSpace(100 * 1024 * 1024);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingStoreService.bindIntent(),
				new ComponentName("com.android.vending", BillingStoreService.class.getName()), store.onBind(null));
	}

	@After
	public void tearDown() {
		// Owned items are static state of the service and would otherwise reach the next test.
		BillingStoreService.clearOwnedItems();
		for (VAMarketDownloadService3 service : services) {
			service.cancelDownload();
		}
		if (cdn != null) {
			cdn.stop();
		}
	}

	/** Serves a copy of the data set, each file slowed down so the progress shows. */
	private File serveCopy() throws IOException {
		// A fresh copy per test, so a test may corrupt or delete files without touching DATA.
		File root = tmp.newFolder("cdn");
		File top = new File(root, CdnServer.TOP_PATH);
		top.mkdirs();
		for (File f : DATA.listFiles()) {
			Files.copy(f.toPath(), new File(top, f.getName()).toPath());
		}
		cdn = new CdnServer(root) {
			@Override
			protected boolean handle(HttpExchange exchange) throws IOException {
				try {
					// 20 ms per request keeps the download running long enough for its progress
					// dialog to appear.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return super.handle(exchange);
			}
		};
		cdn.start();
		// The app downloads from the local server.
		AppConfig.downloadTopUrl = cdn.topUrl();
		return top;
	}

	private void freeSpace(int bytes) {
		// Counts are in 4096-byte blocks. 100 MiB gives 25600 available blocks, and 0 bytes gives
		// none available.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), bytes / 4096 + 1, bytes / 4096, bytes / 4096);
	}

	private ABCActivityLogo start(Intent intent) {
		VAMarketDownloadService3 service = Robolectric.setupService(VAMarketDownloadService3.class);
		services.add(service);
		// A new service instance per start, bound for the service intent so the activity talks to
		// this one.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VAMarketDownloadService3.class),
				new ComponentName(app, VAMarketDownloadService3.class), service.onBind(null));
		ActivityController<ABCActivityLogo> controller = intent == null
				? Robolectric.buildActivity(ABCActivityLogo.class)
				: Robolectric.buildActivity(ABCActivityLogo.class, intent);
		// Kept for the tests that recreate or destroy the latest activity.
		lastController = controller;
		// not made visible: that would run the logo animation to its end in looper time
		controller.create().start().postCreate(null).resume();
		return controller.get();
	}

	/** Runs the main looper (and the download's background work) until the condition holds. */
	private static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 2000 rounds. The sleep lets download threads run between looper steps, and the
		// final assert fails if the condition never held.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static AlertDialog dialogSaying(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts. ProgressDialog is an AlertDialog too, so it is excluded
		// to match message dialogs alone.
		if (d instanceof AlertDialog && d.isShowing() && !(d instanceof ProgressDialog)) {
			CharSequence message = ((ShadowAlertDialog) shadowOf(d)).getMessage();
			if (message != null && message.toString().contains(text)) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static void press(String text) throws InterruptedException {
		runUntil(() -> dialogSaying(text) != null);
		dialogSaying(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the button click posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void soundChosen() {
		// Sound type chosen and logo turned off, so the start goes straight to the download check.
		prefs.edit().putInt("notification_sound_type", 0).putBoolean("show_launch_logo", false).commit();
	}

	@Test
	public void logoFadesInAndEndsOnTouchOrAfterDelayUnlessSkipped() {
		ABCActivityLogo logo = start(null);
		assertFalse(logo.logoFinished);
		assertNotNull(logo.findViewById(R.id.logo_image_view).getAnimation());
		// At 1100 ms the logo is still up and at 1250 ms it has ended, so its end falls between
		// the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertFalse(logo.logoFinished);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertTrue(logo.logoFinished);

		logo = start(null);
		logo.findViewById(R.id.logo_activity_top_layout)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(logo.logoFinished);

		logo = start(new Intent(app, ABCActivityLogo.class).putExtra("SkipLogo", true));
		assertTrue(logo.logoFinished);
		assertNull(logo.findViewById(R.id.logo_image_view).getAnimation());

		prefs.edit().putBoolean("show_launch_logo", false).commit();
		logo = start(null);
		assertTrue(logo.logoFinished);
		assertNull(logo.findViewById(R.id.logo_image_view).getAnimation());
	}

	@Test
	public void freshStartAsksForTheSoundTypeAndSavesIt() throws Exception {
		serveCopy();
		ABCActivityLogo logo = start(null);
		// Past the logo's end, the sound-type choice appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertNotNull(logo.logoFragment);
		// Re-created by the system while the choice shows: the flow asks again.
		logo = lastController.recreate().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertNotNull(logo.logoFragment);
		ListView list = (ListView) logo.logoFragment.getView().findViewById(R.id.nsts_list);
		assertEquals(3, list.getAdapter().getCount());

		// Picks position 2. Nothing is saved until the confirmation is accepted, as the -1 check
		// shows.
		list.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment confirm = (DialogFragment) logo.getSupportFragmentManager()
				.findFragmentByTag("dialog_nsts_confirmation");
		assertEquals(-1, prefs.getInt("notification_sound_type", -1));
		((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, prefs.getInt("notification_sound_type", -1));
		// The choice is saved as 2 and the fragment is gone.
		assertNull(logo.logoFragment);
		// the flow goes on to the data download
		runUntil(() -> dialogSaying("ダウンロードします") != null);
	}

	@Test
	public void downloadsTheDataSetThenOpensTheMainScreen() throws Exception {
		serveCopy();
		soundChosen();
		ABCActivityLogo logo = start(null);
		// Accepts the confirmation. Its message must give the size with two decimals in KB, then a
		// line with free space in KB, MB or GB.
		press("ダウンロード：");
		String message = ((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).getMessage().toString();
		assertTrue(message, message.matches("(?s).*ダウンロード：\\d+\\.\\d\\dKB\n空き容量:[\\d.]+[KMG]B.*"));
		press("ダウンロードが完了しました！");
		// The horizontal progress dialog was shown during the download.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& ((ShadowProgressDialog) shadowOf(d)).getProgressStyle() == ProgressDialog.STYLE_HORIZONTAL
				&& ((ShadowProgressDialog) shadowOf(d)).getMessage().toString().contains("ダウンロードしています")));

		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(ABCLibActivityMain.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());
		File saved = app.getExternalFilesDir(null);
		// Every served file except ___DL.json must be saved byte for byte.
		for (File f : DATA.listFiles((dir, name) -> !name.equals("___DL.json"))) {
			assertArrayEquals(f.getName(), Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(saved, f.getName()).toPath()));
		}

		// a second start finds the set up to date and goes straight on
		ShadowDialog.reset();
		// ShadowDialog.reset above ensures dialogSaying sees only this start's dialogs.
		ABCActivityLogo again = start(null);
		runUntil(again::isFinishing);
		assertNull(dialogSaying("ダウンロード"));
		assertEquals(ABCLibActivityMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aBadFileA404ACancelAndLowSpaceEachEndTheApp() throws Exception {
		File top = serveCopy();
		soundChosen();
		File voice = new File(top, "abcwn_voice_week_00_03.ogg");
		byte[] bytes = Files.readAllBytes(voice.toPath());
		// Changing the first byte makes the file fail its check. The error names the file's path
		// and the file is not kept.
		bytes[0] = 'X';
		Files.write(voice.toPath(), bytes);
		ABCActivityLogo logo = start(null);
		press("ダウンロード：");
		press("ファイルが破損しています！ (/abcwn_voice_week_00_03.ogg)");
		assertTrue(logo.isFinishing());
		assertNull(shadowOf(logo).getNextStartedActivity());
		assertFalse(new File(app.getExternalFilesDir(null), voice.getName()).exists());

		// Without the file the server answers 404, which ends the app.
		voice.delete();
		logo = start(null);
		press("ダウンロード：");
		press("ダウンロードに失敗しました。(404)");
		assertTrue(logo.isFinishing());

		logo = start(null);
		runUntil(() -> dialogSaying("ダウンロード：") != null);
		// Refusing the confirmation cancels the download.
		dialogSaying("ダウンロード：").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		press("ダウンロードをキャンセルしました。");
		assertTrue(logo.isFinishing());
		assertNull(shadowOf(logo).getNextStartedActivity());

		// No available space stops the flow before any download.
		freeSpace(0);
		logo = start(null);
		press("空き容量が足りません！");
		assertTrue(logo.isFinishing());
		assertNull(shadowOf(logo).getNextStartedActivity());
	}

	@Test
	public void billingHookRecordsNothingForTheUnpaidStoreAndDoesNotBlock() throws Exception {
		serveCopy();
		soundChosen();
		// an item whose signature does not verify under the app's key is not recorded either
		BillingStoreService.addOwnedItem("item", "{\"productId\":\"item\",\"purchaseState\":0}", "c2lnbmF0dXJl");
		start(null);
		runUntil(() -> dialogSaying("ダウンロード：") != null);
		// No key starting with "purchase" was written to VAMarketPref.
		assertTrue(app.getSharedPreferences("VAMarketPref", 0).getAll().keySet().stream()
				.noneMatch(k -> k.startsWith("purchase")));
		int bound = shadowOf(app).getBoundServiceConnections().size();
		// Destroying the activity drops exactly one bound connection, so the hook binds without
		// holding up the flow and releases its binding afterwards.
		lastController.pause().stop().destroy();
		assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
	}
}
