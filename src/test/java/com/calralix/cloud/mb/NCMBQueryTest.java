/*
 * Runs NCMBQuery against a local BackendServer whose API URL replaces NCMB.baseUrl for each test.
 * It covers synchronous find, count, get and getFirst, and their background forms collected
 * through shared callbacks. It also checks how each cache policy reads and fills the result cache,
 * the JSON that where clauses encode to, and which parameters make up a cache key. Every test
 * starts with the cache cleared. Background answers gather in one list that await drains after
 * running the main looper.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/** Find, count, get and getFirst against the backend stand-in; cache policies, where encoding and cache keys. */
@RunWith(RobolectricTestRunner.class)
public class NCMBQueryTest {
    /**
     * Created and started fresh per test. Some tests stop it early so that only cached results can
     * answer.
     */
    private BackendServer server;
    /** What the background callbacks got, in order: a text of the result or "error:" + message. */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Read when JUnit builds the instance for a test, so tearDown can put back the URL that was in
     * place before setUp changed it.
     */
    private final String savedBaseUrl = NCMB.baseUrl;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer();
        server.start();
        NCMB.baseUrl = server.apiUrl();
        // Clears entries left by earlier tests, which could otherwise answer the CACHE_ONLY reads
        // here.
        NCMBQuery.clearAllCachedResults();
    }

    @After
    public void tearDown() {
        server.stop();
        NCMB.baseUrl = savedBaseUrl;
    }

    /**
     * Every query targets the Character class that the server's records belong to.
     */
    private static NCMBQuery query() {
        return new NCMBQuery("Character");
    }

    /**
     * Joins objectIds in result order, so results chr02 then chr05 give "chr02,chr05", and an
     * empty list gives "".
     */
    private static String ids(List<?> objects) {
        StringBuilder text = new StringBuilder();
        for (Object o : objects) {
            text.append(text.length() > 0 ? "," : "").append(((NCMBObject) o).getObjectId());
        }
        return text.toString();
    }

    /**
     * An error wins over any result. A list becomes its ids, an object its id, and anything else
     * its String.valueOf text. A count of 4 is "4" and a null object is "null".
     */
    private static String answer(Object result, NCMBException e) {
        if (e != null) return "error:" + e.getMessage();
        return result instanceof List ? ids((List<?>) result) : result instanceof NCMBObject ? ((NCMBObject) result).getObjectId() : String.valueOf(result);
    }

    /**
     * The callbacks are shared by all calls, so the list order is the order in which the callbacks
     * ran.
     */
    private final FindCallback find = new FindCallback() {
        @Override
        public void done(List<NCMBObject> results, NCMBException e) {
            answers.add(answer(results, e));
        }
    };
    private final CountCallback count = new CountCallback() {
        @Override
        public void done(int n, NCMBException e) {
            answers.add(answer(n, e));
        }
    };
    private final GetCallback get = new GetCallback() {
        @Override
        public void done(NCMBObject object, NCMBException e) {
            answers.add(answer(object, e));
        }
    };

    /** Runs the UI thread until n answers came, and takes them. */
    private List<String> await(int n) throws InterruptedException {
        // At most 1000 rounds of idling plus a 5 ms sleep. Whatever arrived is returned even if
        // fewer than n answers came, and the caller's assertEquals then shows the shortfall.
        for (int i = 0; i < 1000 && answers.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A copy is taken before clearing, so the next await starts from an empty list.
        List<String> got = new ArrayList<>(answers);
        answers.clear();
        return got;
    }

    @Test
    public void findCountGetAndGetFirstInForegroundAndBackground() throws Exception {
        // Matches of age 17 or more, sorted by age descending and then name ascending. Skip 1 and
        // limit 2 keep the second and third of them.
        NCMBQuery adults = query().whereGreaterThanOrEqualTo("age", 17).addDescendingOrder("age").addAscendingOrder("name");
        adults.setSkip(1);
        adults.setLimit(2);
        assertEquals("chr02,chr05", ids(adults.find()));
        // The count still reports all four matches, unaffected by skip and limit.
        assertEquals(4, adults.count());
        // Name Aoi or age under 16, sorted by name descending.
        NCMBQuery either = NCMBQuery.or(Arrays.asList(query().whereEqualTo("name", "Aoi"), query().whereLessThan("age", 16)));
        either.orderByDescending("name");
        assertEquals("chr03,chr01", ids(either.find()));
        NCMBObject chika = query().get("chr03");
        assertEquals("Chika", chika.getString("name"));
        // The stored age reads back as the string "15".
        assertEquals("15", chika.getString("age"));
        NCMBQuery night = query().whereContainedInArray("tags", Arrays.asList("night")).orderByDescending("name");
        assertEquals("chr05", night.getFirst().getObjectId());
        // getFirst with no match returns null rather than throwing.
        assertNull(query().whereEqualTo("name", "Nobody").getFirst());

        adults.findInBackground(find);
        adults.countInBackground(count);
        query().getInBackground("chr04", get);
        night.getFirstInBackground(get);
        query().getInBackground("missing", get);
        // Five background calls. The expected list needs the callbacks in call order, and an
        // unknown id arrives as an error answer.
        assertEquals(Arrays.asList("chr02,chr05", "4", "chr04", "chr05", "error:No data available."), await(5));
    }

    @Test
    public void cachePolicies() throws Exception {
        NCMBQuery q = query().whereEqualTo("tags", "x").whereNotEqualTo("name", "Dai").whereExists("birthday");
        // CACHE_ONLY with an empty cache fails: the foreground call throws and the background
        // calls hand the error to their callbacks.
        q.setCachePolicy(NCMBQuery.CachePolicy.CACHE_ONLY);
        try {
            q.find();
            fail();
        } catch (NCMBException e) {
            assertEquals("results not cached", e.getMessage());
        }
        q.findInBackground(find);
        q.getInBackground("chr01", get);
        // Checked without await, so these error callbacks have already run by the time the
        // background calls return.
        assertEquals(Arrays.asList("error:results not cached", "error:results not cached"), answers);
        answers.clear();

        // IGNORE_CACHE leaves nothing behind; NETWORK_ONLY fills the cache.
        NCMBQuery c = query().whereContainedIn("name", Arrays.asList("Aoi", "Beni", "Dai"));
        // Left on the default policy. The next assertion shows that this find stores nothing.
        q = query().whereNotContainedIn("name", Arrays.asList("Aoi")).whereLessThanOrEqualTo("age", 19).orderByAscending("age");
        NCMBQuery first = query().whereContainsAll("tags", Arrays.asList("news", "night"));
        assertEquals("chr03,chr02,chr05", ids(q.find()));
        assertFalse(q.hasCachedResult());
        // NETWORK_ONLY fills the entries that the later runs without a server read back.
        for (NCMBQuery each : Arrays.asList(q, c, first)) each.setCachePolicy(NCMBQuery.CachePolicy.NETWORK_ONLY);
        q.find();
        assertEquals(3, c.count());
        // This get fills the entry for chr01 that cachedGet reads later, even though cachedGet is
        // a different query object.
        NCMBQuery networkGet = query();
        networkGet.setCachePolicy(NCMBQuery.CachePolicy.NETWORK_ONLY);
        networkGet.getInBackground("chr01", get);
        first.getFirstInBackground(get);
        assertEquals(Arrays.asList("chr01", "chr05"), await(2));
        // An empty result read back from the cache gives no first object, as the network does.
        NCMBQuery nobody = query().whereEqualTo("name", "Nobody");
        nobody.setCachePolicy(NCMBQuery.CachePolicy.NETWORK_ONLY);
        assertNull(nobody.getFirst());
        nobody.setCachePolicy(NCMBQuery.CachePolicy.CACHE_ONLY);
        assertNull(nobody.getFirst());

        // Server gone: every policy that may read the cache answers from it.
        server.stop();
        // Each of the three policies must answer every call from entries filled earlier, in the
        // foreground and in the background.
        for (NCMBQuery.CachePolicy policy : new NCMBQuery.CachePolicy[] {NCMBQuery.CachePolicy.CACHE_ONLY,
                NCMBQuery.CachePolicy.CACHE_ELSE_NETWORK, NCMBQuery.CachePolicy.NETWORK_ELSE_CACHE}) {
            NCMBQuery cachedGet = query();
            for (NCMBQuery each : Arrays.asList(q, c, first, cachedGet)) each.setCachePolicy(policy);
            assertEquals("chr03,chr02,chr05", ids(q.find()));
            assertEquals(3, c.count());
            assertEquals("Aoi", cachedGet.get("chr01").getString("name"));
            assertEquals("chr05", first.getFirst().getObjectId());
            q.findInBackground(find);
            c.countInBackground(count);
            cachedGet.getInBackground("chr01", get);
            first.getFirstInBackground(get);
            // The policy name is the assertion message, so a failure shows which policy broke.
            assertEquals(policy.name(), Arrays.asList("chr03,chr02,chr05", "3", "chr01", "chr05"), await(4));
        }
        // CACHE_THEN_NETWORK: once from the cache, once from the (now failing) network; refused in the foreground.
        q.setCachePolicy(NCMBQuery.CachePolicy.CACHE_THEN_NETWORK);
        q.findInBackground(find);
        // Two answers from one call: first the cached ids, then the error from the stopped server.
        List<String> twice = await(2);
        assertEquals("chr03,chr02,chr05", twice.get(0));
        assertTrue(twice.get(1), twice.get(1).startsWith("error:"));
        try {
            q.find();
            fail();
        } catch (NCMBException e) {
            assertEquals("Can not be used unless an async method", e.getMessage());
        }
        // IGNORE_CACHE cannot fall back, so with the server gone the find throws with the generic
        // error code.
        q.setCachePolicy(NCMBQuery.CachePolicy.IGNORE_CACHE);
        try {
            q.find();
            fail();
        } catch (NCMBException e) {
            assertEquals(NCMBException.GENERIC_ERROR, e.getCode());
        }
        // An entry older than the query's max age counts as missing.
        for (File f : NCMB.getCacheDir().listFiles()) f.setLastModified(System.currentTimeMillis() - 60000);
        q.setMaxCacheAge(30000);
        assertFalse(q.hasCachedResult());
        q.setMaxCacheAge(90000);
        assertTrue(q.hasCachedResult());
    }

    @Test
    public void whereEncodesDatesPointersGeoPointsListsAndMaps() throws Exception {
        Date date = new Date(1500000000000L);
        // A date comparison and a pointer equality, which the server matches against chr01 and
        // chr03.
        NCMBQuery q = query().whereGreaterThan("birthday", new Date(1167609600000L))
                .whereEqualTo("home", NCMBObject.createWithoutData("Town", "town1"));
        assertEquals("chr01,chr03", ids(q.find()));
        // These calls add to the same q. Only the encoded where is checked after this, not a find.
        q.whereEqualTo("seen", date).whereNear("spot", new NCMBGeoPoint(35.5, 139.25))
                .whereContainedIn("tags", Arrays.asList("a", date)).whereEqualTo("meta", Collections.singletonMap("k", Arrays.asList(1, date)));
        String iso = "{\"__type\":\"Date\",\"iso\":\"2017-07-14T02:40:00.000Z\"}";
        // toDeterministicString orders keys, so the expected text lists them alphabetically. Dates
        // stay tagged Date objects even inside $in arrays and nested maps.
        assertEquals("{\"birthday\":{\"$gt\":{\"__type\":\"Date\",\"iso\":\"2007-01-01T00:00:00.000Z\"}},"
                + "\"home\":{\"__type\":\"Pointer\",\"className\":\"Town\",\"objectId\":\"town1\"},"
                + "\"meta\":{\"k\":[1," + iso + "]},\"seen\":" + iso + ","
                + "\"spot\":{\"$nearSphere\":{\"__type\":\"GeoPoint\",\"latitude\":35.5,\"longitude\":139.25}},"
                + "\"tags\":{\"$in\":[\"a\"," + iso + "]}}", NCMB.toDeterministicString(q.getFindParams().get("where")));
    }

    @Test
    public void cacheKeyFollowsTheParametersNotTheirOrder() throws Exception {
        // a and b set the same two constraints in opposite order.
        NCMBQuery a = query().whereEqualTo("name", "Aoi").whereGreaterThan("age", 10);
        a.setCachePolicy(NCMBQuery.CachePolicy.NETWORK_ONLY);
        assertEquals("chr01", ids(a.find()));
        // Also caches the get of chr02, which the end of this test reads without the server.
        a.get("chr02");
        NCMBQuery b = query().whereGreaterThan("age", 10).whereEqualTo("name", "Aoi");
        // b finds the entry a's find wrote, so constraint order does not change the key.
        assertTrue(b.hasCachedResult());
        NCMBQuery limited = query().whereGreaterThan("age", 10).whereEqualTo("name", "Aoi");
        limited.setLimit(5);
        // Adding a limit, dropping a constraint or changing the class each gives a different key.
        assertFalse(limited.hasCachedResult());
        assertFalse(query().whereEqualTo("name", "Aoi").hasCachedResult());
        assertFalse(new NCMBQuery("Town").whereGreaterThan("age", 10).whereEqualTo("name", "Aoi").hasCachedResult());

        // A get is keyed by class and objectId only; clearing a query's entry leaves it.
        b.clearCachedResult();
        // Clearing b's entry removes a's, since both share one key.
        assertFalse(a.hasCachedResult());
        server.stop();
        NCMBQuery other = query().whereEqualTo("name", "Dai");
        other.setCachePolicy(NCMBQuery.CachePolicy.CACHE_ONLY);
        // A query with other constraints still reads the get entry, because a get is keyed by
        // class and objectId.
        assertEquals("Beni", other.get("chr02").getString("name"));
        // Clearing everything also drops get entries, so the same get now fails.
        NCMBQuery.clearAllCachedResults();
        try {
            other.get("chr02");
            fail();
        } catch (NCMBException e) {
            assertEquals("results not cached", e.getMessage());
        }
    }
}
