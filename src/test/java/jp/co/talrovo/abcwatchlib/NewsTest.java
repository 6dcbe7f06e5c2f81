/*
 * Drives the news feature end to end under Robolectric against a local HTTP server that serves the
 * backend's public files, then tests list parsing, state saving and the memory cache directly. The
 * server records each request path with the public-file prefix stripped, so tests can count
 * fetches per file. Two volatile switches shape its answers: a latch that holds every response
 * until the test releases it, and a status that replaces the file with an empty error response.
 * setUp points AppConfig.newsListUrl at the server before any news button is pressed, and tearDown
 * restores it. Background loads are awaited by polling NewsVisualCache's static loader fields
 * while idling the main looper.
 */
package jp.co.talrovo.abcwatchlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;
import standin.LoopbackServer;

/**
 * The news list from the backend's public file, its badges, the detail with its visual and
 * the saved read state; and the rules under it (state merge, 24-hour new rule, cache order).
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Path prefix on every request URI; it is stripped before recording so count() can compare
     * bare file names such as abc_watch_entry_list.json.
     */
    private static final String FILES = "/2013-09-01/applications/YOUR_APPLICATION_ID/publicFiles/";
    /**
     * Appended from the server's handler thread and read from the test thread in count().
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Zero serves the requested file normally; any other value is sent as the HTTP status with an
     * empty text/plain body, e.g. 500 produces the "(HTTP 500)" toast.
     */
    private volatile int status = 0;
    /** Holds the answer to the news list until the test opens it. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Started fresh in setUp; the main test also stops it partway through to make the server
     * unreachable.
     */
    private LoopbackServer server;
    /**
     * Captured when the test object is built, before setUp overwrites the static, so tearDown can
     * put back the configured value.
     */
    private final String savedListUrl = AppConfig.newsListUrl;

    /** The backend's public files. */
    @Before
    public void setUp() throws Exception {
        // Every request is recorded and then waits on the current gate. The default latch has
        // count zero, so it passes at once; a test installs a one-count latch to keep the answer
        // pending until countDown. The wait is bounded to five seconds, after which the request is
        // answered anyway.
        server = new BackendServer() {
            @Override
            protected boolean handle(HttpExchange exchange) throws java.io.IOException {
                requests.add(exchange.getRequestURI().getPath().replace(FILES, ""));
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Interruption is rethrown as an IOException, the checked type handle is
                    // declared to throw.
                    throw new java.io.IOException(e);
                }
                if (status == 0) return super.handle(exchange);
                send(exchange, status, "text/plain", new byte[0]);
                return true;
            }
        }.start();
        // The list URL carries the same prefix that handle strips, so the list is recorded as
        // abc_watch_entry_list.json.
        AppConfig.newsListUrl = server.url() + FILES + "abc_watch_entry_list.json";
    }

    @After
    public void tearDown() {
        server.stop();
        AppConfig.newsListUrl = savedListUrl;
    }

    /**
     * Advances the paused main looper's clock by 400 ms and runs everything that falls due, so
     * delayed posts also run; plain idle() would run only what is already due.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Runs the UI thread until the background work says it is done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 5 ms, about 15 seconds, idling the main looper each round so
        // results posted from background threads are delivered. The final idle() settles delayed
        // UI work, and the assert fails the test if the condition never held.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Drawables loaded from the same resource share a ConstantState, so this tells which resource
     * an ImageView shows without comparing pixels.
     */
    private static boolean shows(ImageView view, int resId) {
        return view.getDrawable().getConstantState() == view.getResources().getDrawable(resId, null).getConstantState();
    }

    /** The badge of each row: the badge drawable id, or 0 when hidden. */
    private static List<Integer> badges(ListView list) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView state = list.getChildAt(i).findViewById(ViewIds.news_list_item_state);
            // Hidden maps to 0; a visible badge that does not match icon_sinntyaku is counted as
            // icon_midoku without a second check.
            result.add(state.getVisibility() != View.VISIBLE ? 0 : shows(state, DrawableIds.icon_sinntyaku) ? DrawableIds.icon_sinntyaku : DrawableIds.icon_midoku);
        }
        return result;
    }

    /**
     * Seconds since the epoch, the unit of the saved news_state times, as the 90000 and 86400
     * offsets below show.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * commit() writes synchronously, so the state is in place before the activity or parser reads
     * it.
     */
    private static void saveState(Context context, String json) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("news_state", json).commit();
    }

    /**
     * The assert fails the test when the view has no click listener, since performClick then
     * returns false.
     */
    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /**
     * Counts recorded requests for exactly this file name, which shows whether a visual came from
     * the network or from a cache.
     */
    private int count(String name) {
        int n = 0;
        for (String r : requests) n += r.equals(name) ? 1 : 0;
        return n;
    }

    @Test
    public void newsButtonListDetailAndSavedState() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 102 was first seen 25 hours ago and is unread, 101 is read, 103 is not known yet.
        saveState(app, "{\"idx_102\":{\"time\":" + (now() - 90000) + ",\"read\":false},\"idx_101\":{\"time\":" + (now() - 90000) + ",\"read\":true}}");
        // Places an icon file in the external directory under the name the first row's icon is
        // later decoded from.
        Files.copy(new File("stubs/data/backend/abc_watch_visual_0103.png").toPath(), new File(ABCLibApplication.externalDirPath, "abcwn_img_news_icon_0001.png").toPath());
        ABCLibActivityMain main = Robolectric.buildActivity(ABCLibActivityMain.class, new Intent().putExtra("SkipUpdate", true)).setup().get();

        // Holds the list answer so the request overlay and its cancel button can be seen before
        // the list replaces them.
        gate = new CountDownLatch(1);
        click(main, ViewIds.watch_activity_button_news);
        assertNotNull(main.newsRequestFragment);
        assertNotNull(main.findViewById(ViewIds.news_request_fragment_cancel_button));
        gate.countDown();
        await(() -> main.newsListFragment != null);
        assertNull(main.newsRequestFragment);
        ListView list = main.findViewById(ViewIds.news_list_fragment_list_view);
        assertEquals(3, list.getChildCount());
        // Traced: 103 has no saved state, so it is first seen now and is new (icon_sinntyaku); 102
        // was seen 90000 s ago, past the 86400 s day, and is unread (icon_midoku); 101 is read, so
        // its badge is hidden.
        assertEquals(List.of(DrawableIds.icon_sinntyaku, DrawableIds.icon_midoku, 0), badges(list));
        assertEquals("冬の新しい目覚ましボイス", ((TextView) list.getChildAt(0).findViewById(ViewIds.news_list_item_title)).getText().toString());
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(ViewIds.news_list_item_icon)).getDrawable();
        assertTrue(shadowOf(icon.getBitmap()).getCreatedFromPath().endsWith("/abcwn_img_news_icon_0001.png"));
        // Read-all hides every badge, including the new one.
        click(main, ViewIds.news_list_fragment_read_all);
        assertEquals(List.of(0, 0, 0), badges(list));

        // The middle row with its text; leaving it while its visual is on the way cancels the
        // download, which caches nothing.
        gate = new CountDownLatch(1);
        // Opens position 1 while the gate holds its visual download, so the progress bar is still
        // showing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertNotNull(main.newsDetailFragment);
        assertEquals("今月の記念日ボイスが聞けるようになりました。", ((TextView) main.findViewById(ViewIds.news_detail_item_text)).getText().toString());
        View progress = main.findViewById(ViewIds.news_detail_fragment_progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The oldest item, at the end: its button greys out, no link or share without a URL.
        ImageView older = main.findViewById(ViewIds.news_detail_fragment_befor_button), newer = main.findViewById(ViewIds.news_detail_fragment_next_button);
        click(main, ViewIds.news_detail_fragment_befor_button);
        assertFalse(older.isEnabled());
        assertTrue(shows(older, DrawableIds.btn_prev_x));
        assertEquals("アプリを公開しました", ((TextView) main.findViewById(ViewIds.news_detail_item_title)).getText().toString());
        assertEquals(View.GONE, main.findViewById(ViewIds.news_detail_button_link).getVisibility());
        // visualLoader going back to null marks the held download as finished; the file check
        // below shows nothing was written for it.
        gate.countDown();
        await(() -> NewsVisualCache.visualLoader == null);
        assertFalse(new File(ABCLibApplication.cacheDirPath, "abc_watch_visual_0102.png").exists());

        // Back to the middle one: downloaded into the memory and file caches.
        click(main, ViewIds.news_detail_fragment_next_button);
        await(() -> NewsVisualCache.visualLoader == null);
        assertTrue(older.isEnabled() && shows(older, DrawableIds.btn_prev));
        ImageView visual = main.findViewById(ViewIds.news_detail_fragment_image_view);
        assertTrue(visual.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, progress.getVisibility());
        // Two requests for 0102: the cancelled download and this completed one.
        assertEquals(2, count("abc_watch_visual_0102.png"));
        assertTrue(new File(ABCLibApplication.cacheDirPath, "abc_watch_visual_0102.png").isFile());
        // The newest, at the other end; then the middle one again, from the memory cache.
        click(main, ViewIds.news_detail_fragment_next_button);
        await(() -> NewsVisualCache.visualLoader == null);
        assertFalse(newer.isEnabled());
        assertTrue(shows(newer, DrawableIds.btn_next_x));
        assertEquals(1, count("abc_watch_visual_0103.png"));
        click(main, ViewIds.news_detail_fragment_befor_button);
        assertTrue(newer.isEnabled() && visual.getDrawable() instanceof BitmapDrawable);
        // Still two: returning to 102 was served from the memory cache with no request.
        assertEquals(2, count("abc_watch_visual_0102.png"));

        // The link opens the entry's URL with ACTION_VIEW; the share button sends the title, a
        // newline and the URL as plain text.
        click(main, ViewIds.news_detail_button_link);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/abcwatch/news/102", view.getDataString());
        click(main, ViewIds.news_detail_button_twitter);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("記念日ボイスのお知らせ\nhttps://example.com/abcwatch/news/102", share.getStringExtra(Intent.EXTRA_TEXT));

        click(main, ViewIds.news_detail_fragment_close_button);
        assertNull(main.newsDetailFragment);
        click(main, ViewIds.news_list_fragment_close_button);
        assertNull(main.newsListFragment);
        assertTrue(main.isNoDialogShowing());

        // A new process: the list is fetched again and keeps the read state; the visual comes
        // from the file cache.
        NewsVisualCache.reset();
        click(main, ViewIds.watch_activity_button_news);
        await(() -> main.newsListFragment != null);
        list = main.findViewById(ViewIds.news_list_fragment_list_view);
        // All hidden: the read flags saved by read-all survive the second fetch.
        assertEquals(List.of(0, 0, 0), badges(list));
        assertEquals(2, count("abc_watch_entry_list.json"));
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertTrue(((ImageView) main.findViewById(ViewIds.news_detail_fragment_image_view)).getDrawable() instanceof BitmapDrawable);
        // Still two requests for 0102: the visual was read from the cache directory.
        assertEquals(2, count("abc_watch_visual_0102.png"));
        click(main, ViewIds.news_detail_fragment_close_button);
        click(main, ViewIds.news_list_fragment_close_button);

        // Cancel on the overlay: back to the main screen, which still works.
        NewsVisualCache.reset();
        gate = new CountDownLatch(1);
        click(main, ViewIds.watch_activity_button_news);
        // Cancelled while the gate holds the list, so the later answer must not open the list
        // fragment.
        click(main, ViewIds.news_request_fragment_cancel_button);
        assertNull(main.newsRequestFragment);
        gate.countDown();
        // newsLoader back to null shows the held request finished and its result was dropped.
        await(() -> NewsVisualCache.newsLoader == null);
        assertNull(main.newsListFragment);
        assertTrue(main.isNoDialogShowing());

        // A server error: a toast, an empty list that closes.
        NewsVisualCache.reset();
        // From here every answer, the news list included, is an empty 500.
        status = 500;
        click(main, ViewIds.watch_activity_button_news);
        await(() -> NewsVisualCache.newsLoader == null);
        assertEquals("ニュースの取得に失敗しました。(HTTP 500)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) main.findViewById(ViewIds.news_list_fragment_list_view)).getCount());
        click(main, ViewIds.news_list_fragment_close_button);
        assertTrue(main.isNoDialogShowing());

        // No server at all: the same, with the network failure in the toast.
        server.stop();
        NewsVisualCache.reset();
        click(main, ViewIds.watch_activity_button_news);
        await(() -> NewsVisualCache.newsLoader == null);
        // Without a server, the toast carries the exception class name in place of an HTTP status.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ニュースの取得に失敗しました。(java.net.ConnectException"));
        click(main, ViewIds.news_list_fragment_close_button);
        assertTrue(main.isNoDialogShowing());
    }

    /** Re-created by the system with the list and a detail open: both come back and still close. */
    @Test
    public void recreatedListAndDetailComeBackAndClose() throws Exception {
        // Opens the list and position 1 and waits for its visual, then recreates the activity as
        // the system would; both fragments must come back with their content and their close
        // buttons must still remove them.
        ActivityController<ABCLibActivityMain> controller = Robolectric.buildActivity(ABCLibActivityMain.class, new Intent().putExtra("SkipUpdate", true)).setup();
        click(controller.get(), ViewIds.watch_activity_button_news);
        await(() -> controller.get().newsListFragment != null);
        ListView list = controller.get().findViewById(ViewIds.news_list_fragment_list_view);
        list.performItemClick(list.getChildAt(1), 1, 1);
        await(() -> NewsVisualCache.visualLoader == null);

        ABCLibActivityMain main = controller.recreate().get();
        idle();
        assertEquals("今月の記念日ボイスが聞けるようになりました。", ((TextView) main.findViewById(ViewIds.news_detail_item_text)).getText().toString());
        click(main, ViewIds.news_detail_fragment_close_button);
        // Closing removes the detail's views from the hierarchy, so the lookup returns null.
        assertNull(main.findViewById(ViewIds.news_detail_item_text));
        click(main, ViewIds.news_list_fragment_close_button);
        assertNull(main.findViewById(ViewIds.news_list_fragment_list_view));
    }

    /**
     * Wraps comma-joined entries in the entry_list object parseNewsList reads; an empty string
     * gives an empty array.
     */
    private static ByteArrayInputStream list(String entries) {
        return new ByteArrayInputStream(("{\"entry_list\":[" + entries + "]}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only idx varies; every other field is the same for all entries.
     */
    private static String entry(int idx) {
        return "{\"idx\":" + idx + ",\"create_time\":0,\"character_idx\":0,\"title\":\"t\",\"body\":\"b\",\"url\":\"\",\"exist_top_image\":0,\"image_url\":\"\"}";
    }

    /** Saved time and read flag are merged by idx, the rest starts now and unread; new lasts 24 hours. */
    @Test
    public void parseMergesSavedStateAndNewLastsADay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long now = now();
        // Traced: idx_1 was seen 86395 s ago, 5 s inside the 86400 s day, so it stays new and
        // keeps read; idx_2 was seen 86401 s ago, 1 s past the day, and has no read flag, so it is
        // old and unread; idx_9 is not in the parsed list.
        saveState(app, "{\"idx_1\":{\"time\":" + (now - 86400 + 5) + ",\"read\":true},\"idx_2\":{\"time\":" + (now - 86401) + "},\"idx_9\":{\"time\":1,\"read\":true}}");
        NewsVisualCache.parseNewsList(app, list(entry(1) + "," + entry(2) + "," + entry(3)), true);
        List<NewsItem> items = NewsVisualCache.newsItems;
        assertEquals(3, items.size());
        assertTrue(items.get(0).isNew && items.get(0).isRead);
        assertEquals(now - 86400 + 5, items.get(0).time);
        assertTrue(!items.get(1).isNew && !items.get(1).isRead);
        assertTrue(items.get(2).isNew && !items.get(2).isRead);
        // idx_3 has no saved time, so it is stamped at parse time, at or after the now() taken
        // before parsing.
        assertTrue(items.get(2).time >= now);

        // Saving keeps only the items of the list; without the saved state every item is new.
        NewsVisualCache.saveNewsState(app);
        JSONObject saved = new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("news_state", ""));
        assertFalse(saved.has("idx_9"));
        assertTrue(saved.getJSONObject("idx_1").getBoolean("read"));
        NewsVisualCache.parseNewsList(app, list(entry(2)), false);
        assertTrue(NewsVisualCache.newsItems.get(0).isNew);
        NewsVisualCache.parseNewsList(app, list(""), true);
        // An empty entry_list leaves newsItems null rather than an empty list.
        assertNull(NewsVisualCache.newsItems);
    }

    /** The memory cache keeps five visuals and drops the least recently used. */
    @Test
    public void memoryCacheDropsLeastRecentlyUsed() throws Exception {
        // Any decodable PNG serves; only the number of cached entries is checked.
        byte[] png = Files.readAllBytes(new File("stubs/data/backend/abc_watch_visual_0102.png").toPath());
        for (int i = 0; i < 5; i++) {
            // Five inserts fill the cache to its capacity, keys u0 to u4.
            NewsVisualCache.addToMemoryCache(null, new ByteArrayInputStream(png), "u" + i, i, 0);
        }
        // Looking up u0 makes it the most recently used, so it survives the next insert.
        assertNotNull(NewsVisualCache.findInMemoryCache(null, "u0", 0, 0));
        NewsVisualCache.addToMemoryCache(null, new ByteArrayInputStream(png), "u5", 5, 0);
        assertNotNull(NewsVisualCache.findInMemoryCache(null, "u0", 0, 0));
        // u1 is now the least recently used and is the one dropped when u5 goes in, leaving five
        // entries.
        assertNull(NewsVisualCache.findInMemoryCache(null, "u1", 1, 0));
        assertEquals(5, NewsVisualCache.memoryCache.size());
    }
}
