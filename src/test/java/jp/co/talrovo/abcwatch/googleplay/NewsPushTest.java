/*
 * Drives a news push from registration to the news detail screen against a local BackendServer.
 * setUp points NCMB.baseUrl and AppConfig.newsListUrl at that server, and tearDown puts back the
 * values the fields captured before setUp ran. The first test registers the installation and
 * delivers a news push through PushService. It then fires the notification's content intent and
 * follows the started intents from ABCActivityLogo to ABCLibActivityMain's news detail. The second
 * test delivers the same push under each notification sound type and checks the notification's
 * sound fields.
 */
package jp.co.talrovo.abcwatch.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calralix.cloud.mb.NCMB;
import com.calralix.cloud.mb.NCMBInstallation;

import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.talrovo.abcwatchlib.ABCLibActivityMain;
import jp.co.talrovo.abcwatchlib.ABCLibReceiverNCMB;
import jp.co.talrovo.abcwatchlib.AppConfig;
import jp.co.talrovo.abcwatchlib.ViewIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;
import standin.PushService;

/** Push registration, the news push's notification, its tap (open counted, news item shown) and its sound. */
@RunWith(RobolectricTestRunner.class)
public class NewsPushTest {
	/**
	 * Initialised when the test instance is built, which is before setUp overwrites the static, so
	 * tearDown can restore the earlier value.
	 */
	private final String savedListUrl = AppConfig.newsListUrl;
	private Application app;
	private SharedPreferences prefs;
	private BackendServer server;

	private final String savedBaseUrl = NCMB.baseUrl;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		server = new BackendServer();
		server.start();
		NCMB.baseUrl = server.apiUrl();
		// Keeps the path the app requests but on the local server's host, so the news list
		// download reaches the server.
		AppConfig.newsListUrl = server.url() + "/2013-09-01/applications/YOUR_APPLICATION_ID/publicFiles/abc_watch_entry_list.json";
	}

	@After
	public void tearDown() {
		server.stop();
		NCMB.baseUrl = savedBaseUrl;
		AppConfig.newsListUrl = savedListUrl;
	}

	/** Runs the UI thread until the background work says it is done. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 1000 times with a 5 ms sleep, roughly 5 s plus idle time. Idling the main
		// looper between checks runs callbacks that background threads posted. The final
		// assertTrue turns a timeout into a failure instead of letting the test go on.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Delivers the backend's news push and returns the notification it left. */
	private Notification push(int soundType) {
		// commit writes synchronously, so the sound type is stored before the push is handled.
		prefs.edit().putInt("notification_sound_type", soundType).commit();
		PushService.deliver(app, "push0101", "お知らせ", "アプリを公開しました", "{\"type\":\"news\",\"id\":101}");
		// Runs whatever the delivery posted to the main looper before the notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// soundFollowsTheNotificationSoundType calls this three times with the same push id, so
		// each delivery must leave the count at one rather than add a notification.
		assertEquals(1, shown.size());
		return shown.get(0);
	}

	@Test
	public void newsPushNotifiesAndItsTapCountsTheOpenAndShowsTheItem() throws Exception {
		ABCLibReceiverNCMB.initializeNcmb(app);
		// The installation's object id is only set once the background registration has finished.
		await(() -> NCMBInstallation.getCurrentInstallation().getObjectId() != null);
		NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
		// The device token stored on the server for this installation must equal the one
		// PushService.register returns.
		assertEquals(PushService.register(app), server.find("installations", installation.getObjectId()).getString("deviceToken"));

		prefs.edit().putBoolean("show_launch_logo", false).commit();
		Notification notification = push(1);
		assertEquals("アプリを公開しました", shadowOf(notification).getContentText().toString());
		// Fires the PendingIntent as a tap would. Robolectric records the started activity instead
		// of launching it.
		notification.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(ABCActivityLogo.class.getName(), tapped.getComponent().getClassName());

		ABCActivityLogo logo = Robolectric.buildActivity(ABCActivityLogo.class, tapped).create().get();
		// After the logo activity is created, the server's open count for this push id must reach
		// 1.
		await(() -> server.find("push", "push0101").optInt("openNumber") == 1);
		// With the data set in place the logo hands the push's extras on to the main screen.
		logo.onDownloadCompleted();
		// setup runs create, start and resume on the intent the logo started, so the main screen
		// receives what the logo passed on.
		ABCLibActivityMain main = Robolectric.buildActivity(ABCLibActivityMain.class, shadowOf(logo).getNextStartedActivity()).setup().get();
		// The detail fragment appears asynchronously, so the test waits for the field before
		// reading its title view.
		await(() -> main.newsDetailFragment != null);
		assertEquals("アプリを公開しました", ((TextView) main.findViewById(ViewIds.news_detail_item_title)).getText().toString());
	}

	@Test
	public void soundFollowsTheNotificationSoundType() {
		// Character 1 is why the expected voice file names below contain 01.
		prefs.edit().putInt("home_character_id", 1).commit();
		Notification voice = push(0);
		// Sound type 0 must give a file URI to one of the voice files ending 00, 01 or 02, with
		// the DEFAULT_SOUND bit cleared.
		assertTrue(voice.sound.toString(), voice.sound.toString().matches("file://.*/abcwn_voice_notification_01_0[012]\\.ogg"));
		assertEquals(0, voice.defaults & Notification.DEFAULT_SOUND);
		// Sound type 1 uses the system default: no custom URI, DEFAULT_SOUND set. Sound type 2
		// sets neither.
		Notification system = push(1);
		assertNull(system.sound);
		assertEquals(Notification.DEFAULT_SOUND, system.defaults & Notification.DEFAULT_SOUND);
		Notification silent = push(2);
		assertNull(silent.sound);
		assertEquals(0, silent.defaults & Notification.DEFAULT_SOUND);
	}
}
