/*
 * Boots the logo activity under Robolectric with the billing and download services bound
 * in-process and the backend, news and download URLs pointed at loopback servers. It then advances
 * the main looper in small steps so the app's own flow runs. After about 250 ms, and again after
 * about five more seconds, it draws the window into a 480x800 bitmap, saves it as a PNG and prints
 * every visible non-empty text. A dialog still showing at the end is saved the same way.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calralix.cloud.mb.NCMB;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import jp.co.talrovo.abcwatch.googleplay.ABCActivityLogo;
import jp.co.talrovo.abcwatch.googleplay.R;
import jp.co.talrovo.abcwatchlib.AppConfig;
import jp.co.talrovo.vamarketlib.downloader.VAMarketDownloadService3;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;
import standin.BillingStoreService;
import standin.CdnServer;

/**
 * The start: runs the app under Robolectric (its host here) with the stand-in servers on loopback,
 * lets its real flow go on with no input for a few seconds, then writes what the screen shows to
 * target/start-*.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static BackendServer backend;
	private static CdnServer cdn;

	/**
	 * Both servers are shared by the class: started once before the test and stopped after it.
	 */
	@BeforeClass
	public static void startServers() throws IOException {
		backend = new BackendServer();
		backend.start();
		cdn = new CdnServer();
		cdn.start();
		// Set before any activity is built, so the first requests the app makes already go to the
		// loopback servers.
		NCMB.baseUrl = backend.apiUrl();
		AppConfig.newsListUrl = backend.apiUrl() + "/applications/YOUR_APPLICATION_ID/publicFiles/abc_watch_entry_list.json";
		AppConfig.downloadTopUrl = cdn.topUrl();
	}

	@AfterClass
	public static void stopServers() {
		backend.stop();
		cdn.stop();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registering an intent here makes a bindService with that intent connect to the binder of
		// a service set up in this process, so both services answer without a real install.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BillingStoreService.bindIntent(),
				new ComponentName("com.android.vending", BillingStoreService.class.getName()),
				Robolectric.setupService(BillingStoreService.class).onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VAMarketDownloadService3.class),
				new ComponentName(app, VAMarketDownloadService3.class),
				Robolectric.setupService(VAMarketDownloadService3.class).onBind(null));

		ABCActivityLogo logo = Robolectric.buildActivity(ABCActivityLogo.class).setup().get();
		// 250 ms runs as 16 steps of 16 ms, about 256 ms of looper time.
		run(250);
		// A drawing into a bitmap does not run the view animation clock: the logo is drawn as its fade-in ends.
		logo.findViewById(R.id.logo_image_view).clearAnimation();
		show(logo.getWindow().getDecorView(), "start-logo");
		// 5000 ms runs as 313 steps, giving the startup flow and the server replies about five
		// seconds of looper time.
		run(5000);
		show(logo.getWindow().getDecorView(), "start");
		// The latest dialog may already be dismissed, so it is saved only while it still shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			show(dialog.getWindow().getDecorView(), "start-dialog");
		}
	}

	/** Runs the main looper for the given time, letting background work go on beside it. */
	private static void run(long millis) throws InterruptedException {
		// Each step idles 16 ms of looper time, one frame at 60 fps, and the 4 ms real sleep lets
		// worker and server threads progress so their posted results run in later steps; millis is
		// rounded up to whole steps.
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(4);
		}
	}

	private static Bitmap draw(View root) {
		// Measuring and laying out at a fixed 480x800 before drawing gives every view a size, so
		// the picture does not depend on the window's own layout.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void show(View root, String name) throws IOException {
		// The path is relative to the working directory; PNG is lossless, so the quality 100 has
		// no effect.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== target/" + name + ".png, texts on screen:");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// An invisible or gone view hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView subclasses such as buttons print too; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
