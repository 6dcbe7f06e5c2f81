/*
 * Builds a query against one named class of the backend and runs it as a find, a count, a get by
 * object id or a get-first, either blocking or through background connection tasks. Conditions go
 * into the where map, then getFindParams turns them, with limit, skip, order and include, into a
 * JSON parameter set that makeWhereUrl appends to the class's search URL. Each public entry point
 * switches on the cache policy to choose between the network path (the *Connect methods) and the
 * cache path (the *FromCache methods). Cache entries are keyed by an MD5 of the serialized
 * parameters plus the current session token. Background tasks are kept in taskList so cancel can
 * stop them, and the getFirst paths set this query's limit to 1 on the instance itself.
 */
package com.calralix.cloud.mb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NCMBQueryはNCMBに対して効率的にクエリを実行します。
 *
 * <p>
 * <em>WHERE</em>句を追加するには、
 * <code>whereEqualTo</code>やその他の<code>where</code>メソッドを使用します。
 * </p>
 *
 */
public class NCMBQuery {
    /**
     * Log tag passed to NCMB.logD and NCMB.logE.
     */
    private final static String TAG = "com.calralix.cloud.mb.NCMBQuery";
    /**
     * Separator between the class search URL and the encoded parameters that makeWhereUrl appends.
     */
    private static final String WHERE_URL = "?";

    /**
     * クエリのキャッシュポリシー。
     */
    public enum CachePolicy {
        /**
         * The blocking count, find, get and getFirst methods throw for CACHE_THEN_NETWORK. Their
         * background forms call the callback twice for it: first with the cache result or cache
         * error, then with the network result.
         */
        IGNORE_CACHE, CACHE_ONLY, NETWORK_ONLY, CACHE_ELSE_NETWORK, NETWORK_ELSE_CACHE, CACHE_THEN_NETWORK
    }

    /**
     * Chooses the endpoint in getSearchUrl and is written as "classname" into every parameter set,
     * which also makes it part of the cache key. The or method requires all sub-queries to share
     * it.
     */
    private String className;

    /**
     * Maps a field key to a plain value (whereEqualTo), to a JSONObject of operator to value
     * (addCondition), or, under "$or", to a List of NCMBQuery. The map is untyped, so
     * getFindParams casts by key.
     */
    private HashMap where;
    /**
     * Keys added by include, sent as one comma-joined "include" parameter when not empty.
     */
    private ArrayList include;
    /**
     * Negative means no "limit" parameter is sent; zero or more is sent as it is.
     */
    private int limit;
    /**
     * Sent as "skip" only when greater than zero.
     */
    private int skip;
    /**
     * Comma-separated sort fields, a "-" prefix marking descending; null means no "order"
     * parameter.
     */
    private String order;
    private CachePolicy cachePolicy;
    /**
     * Age limit handed to every cache lookup on this query.
     */
    private long maxCacheAge;
    /**
     * Set by getInBackgroundConnect and read later in its callback to find the cached object for
     * the id of the latest call.
     */
    String localObjectId;

    /**
     * Background tasks that have started and not yet finished; each is added before execute and
     * removes itself at the end of its callback.
     */
    LinkedList taskList = null;
    /**
     * NCMBObjectのサブクラスからクエリを構築します。
     *
     * @param subclass
     *            指定サブクラスがNCMBObjectを継承している場合、対象のオブジェクトのみが
     *            検索されます。
     */
    public NCMBQuery(Class subclass) {
        // Resolves the class name through NCMBObject.getClassName and then runs the same setup as
        // the String constructor.
        this(NCMBObject.getClassName(subclass));
    }

    /**
     * クラス名からクエリを構築します。
     *
     * @param className
     *            オブジェクトのクラス名。
     */
    public NCMBQuery(String className) {
        this.className = className;
        // -1 keeps "limit" out of the parameters until setLimit is called with zero or more.
        this.limit = -1;
        this.skip = 0;
        // An empty where map still yields "where":{} in getFindParams, so every request carries a
        // where parameter.
        this.where = new HashMap();
        this.include = new ArrayList();
        // With IGNORE_CACHE every operation goes to the network and passes no cache key, so
        // nothing is stored.
        this.cachePolicy = CachePolicy.IGNORE_CACHE;
        // Long.MAX_VALUE as the age limit puts no age bound on cache lookups until setMaxCacheAge
        // is called.
        this.maxCacheAge = Long.MAX_VALUE;

        //クエリ実行時非同期処理のタスクを格納。
        taskList = new LinkedList();
    }

    // Helper for the following methods
    private void addCondition(String key, String condition, Object value) {
        // Check if we already have a condition
        Object existingValue = null;
        // Merges operators for one key into a single JSONObject, so whereGreaterThan("age", 18)
        // then whereLessThan("age", 65) gives {"age":{"$gt":18,"$lt":65}}. A plain value left by
        // whereEqualTo is not a JSONObject, so it is dropped and a fresh object replaces it.
        JSONObject keyConditions = null;
        if (this.where.containsKey(key)) {
            existingValue = this.where.get(key);
        }
        if (existingValue instanceof JSONObject) {
            keyConditions = (JSONObject) existingValue;
        }

        if (keyConditions == null) {
            keyConditions = new JSONObject();
        }

        try {
            // JSONObject.put replaces an existing operator, so a second call with the same key and
            // operator keeps only the latest value.
            keyConditions.put(condition, NCMB.maybeReferenceAndEncode(value));
        } catch (JSONException e) {
            // Wrapping in RuntimeException keeps the where methods free of checked exceptions;
            // only the message is carried over.
            throw new RuntimeException(e.getMessage());
        }
        this.where.put(key, keyConditions);
    }

    /**
     * NCMBQueryの結果におけるキャッシュを全クリアします。
     */
    public static void clearAllCachedResults() {
        // Clears the whole cache directory, so it drops the entries of every query, unlike
        // clearCachedResult, which removes one key.
        NCMB.clearCacheDir();
    }

    /**
     * Turns each element of the "results" array into an NCMBObject made with no data and filled by
     * mergeAfterFetch, keeping the server's order. JSONException propagates when the array or an
     * element is not the expected type, and every caller converts it to NCMBException.
     */
    final List convertFindResponse(JSONObject response) throws JSONException {
        List results = new ArrayList();
        JSONArray resultArray = response.getJSONArray("results");

        if (resultArray == null) {
            NCMB.logD(TAG, "null results in find response");
        } else {
            // optString yields an empty string when the response has no "className".
            String parseClassName = response.optString("className");
            if(parseClassName == ""){
                parseClassName = className;
            }
            for (int i = 0; i < resultArray.length(); ++i) {
                // Each object is created with a null id; mergeAfterFetch then copies the fetched
                // fields, id included if present, into it.
                NCMBObject data = NCMBObject.createWithoutData(parseClassName, null);
                data.mergeAfterFetch(resultArray.getJSONObject(i), true);
                results.add(data);
            }
        }
        return results;
    }

    /**
     * Wraps a single fetched object under this query's className; a null response yields null
     * after a debug log instead of an exception.
     */
    final NCMBObject convertGetResponse(JSONObject response) {
        NCMBObject result = null;
        if (response == null) {
            NCMB.logD(TAG, "null results in get response");
        } else {
            result = NCMBObject.createWithoutData(className, null);
            result.mergeAfterFetch(response, true);
        }
        return result;
    }

    /**
     * With cacheResult true, the connection receives the cache key so the response can be stored
     * under it. With false, nothing is cached. The "count" parameter asks the server for a total,
     * which is read from "count" and is 0 when missing.
     */
    private Integer countConnect(boolean cacheResult) throws NCMBException {
        String actionUrl = getSearchUrl(className);
        // The request URL has the form search URL + "?" + encoded parameters.
        String preUrl = actionUrl + WHERE_URL;
        // makeCountFindParam adds count=1 to the same parameters a find would send, so limit and
        // skip also go with the count request.
        String url = makeWhereUrl(preUrl, makeCountFindParam());

        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        connection.connect(cacheResult ? getCacheKey() : null);

        // A failed connection is logged with its raw body and the same exception is rethrown, so
        // the policy switch in count can catch it and fall back to the cache.
        NCMBException e = connection.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + connection.getResult(), e);
            throw e;
        }

        JSONObject response;
        try {
            // A body that is not JSON becomes an NCMBException, which the fallback policies treat
            // like a network failure.
            response = new JSONObject(connection.getResult());
        } catch (JSONException err) {
            throw new NCMBException(err);
        }
        return response.optInt("count");
    }

    /**
     * NCMBQueryを再現するデータのキーを使用して、キャッシュからカウントを取得しようとします。データがキャッシュされいない場合や正常な状態ではない場合、メッセージとともにエラーを投げます。
     */
    final Integer countFromCache() throws NCMBException {
        // The key comes from the current parameters and session token, so the same query under
        // another user, or with other conditions, finds a different entry.
        Object data = NCMB.jsonFromKeyValueCache(getCacheKey(), maxCacheAge);
        if (data == null) {
            throw new NCMBException("", "results not cached");
        } else if (!(data instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains the wrong datatype"); // something has gone wrong
        } else {
            try {
                JSONObject response = (JSONObject) data;
                // getInt throws when "count" is absent or not numeric, so a cached entry with no
                // count fails here, while the network path's optInt gives 0.
                return response.getInt("count");
            } catch (JSONException e) {
                throw new NCMBException("", "the cache contains corrupted json");
            }
        }
    }

    /**
     * Background form of countConnect. When ignoreErrors is true (NETWORK_ELSE_CACHE), a network
     * error is answered from the cache instead of being passed to the callback.
     */
    private void countInBackgroundConnect(final CountCallback callback, final boolean ignoreErrors, boolean cacheResult) {

        String actionUrl = getSearchUrl(className);
        String preUrl = actionUrl + WHERE_URL;
        JSONObject params = makeCountFindParam();
        // The cache key is fixed now, before the task runs, so changes to this query after the
        // call do not move where the response is stored.
        String cacheKey = cacheResult ? getCacheKey() : null;
        String url = makeWhereUrl(preUrl, params);

        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] data, NCMBException e, CommonConnectionTask task) {
                Integer count = null;
                // If the cache lookup also fails, the callback gets the cache error, not the
                // original network error.
                if (ignoreErrors && e != null) {
                    try {
                        callback.internalDone(countFromCache(), null);
                    } catch (NCMBException err) {
                        callback.internalDone(null, err);
                    }
                } else {
                    if (e == null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // optInt gives 0 when the response has no "count".
                            count = json.optInt("count");
                        } catch (JSONException err) {
                            // A parse failure replaces e, so the callback receives a null count
                            // with this error.
                            e = new NCMBException(err);
                        }
                    }
                    callback.internalDone(count, e);
                }
                // Removing the finished task keeps cancel from touching it.
                taskList.remove(task);
            }
        }, cacheKey);
        // The task is listed before execute so cancel can reach it while it runs.
        taskList.add(task);
        task.execute();
    }

    /**
     * Blocking find over the network; a connection error is rethrown unchanged so the policy
     * switch in find can fall back to the cache.
     */
    private List findConnect(boolean cacheResult) throws NCMBException {
        String actionUrl = getSearchUrl(className);
        String preUrl = actionUrl + WHERE_URL;
        String url = makeWhereUrl(preUrl, getFindParams());

        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        connection.connect(cacheResult ? getCacheKey() : null);

        NCMBException e = connection.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + connection.getResult(), e);
            throw e;
        }

        JSONObject response;
        List results;
        try {
            response = new JSONObject(connection.getResult());
            // Conversion is inside the try, so a missing or malformed "results" array also becomes
            // an NCMBException.
            results = convertFindResponse(response);
        } catch (JSONException err) {
            throw new NCMBException(err);
        }

        return results;
    }

    /**
     * NCMBQueryを再現するデータのキーを使用して、キャッシュからオブジェクトの配列を取得しようとします。データがキャッシュされいない場合や正常な状態ではない場合、メッセージとともにエラーを投げます。
     */
    final List findFromCache() throws NCMBException {
        // Uses the same key as findConnect and findInBackgroundConnect, so it reads what those
        // stored when caching was enabled.
        Object data = NCMB.jsonFromKeyValueCache(getCacheKey(), maxCacheAge);
        if (data == null) {
            throw new NCMBException("", "results not cached");
        } else if (!(data instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains the wrong datatype"); // something has gone wrong
        } else {
            try {
                return convertFindResponse((JSONObject) data);
            } catch (JSONException e) {
                throw new NCMBException("", "the cache contains corrupted json");
            }
        }
    }

    /**
     * Background form of findConnect with the same ignoreErrors cache fallback as
     * countInBackgroundConnect.
     */
    private void findInBackgroundConnect(final FindCallback callback, final boolean ignoreErrors, boolean cacheResult) {

        String actionUrl = getSearchUrl(className);
        String preUrl = actionUrl + WHERE_URL;
        JSONObject params = getFindParams();
        // The key is computed before the task starts, from the parameters as they are at this
        // call.
        String cacheKey = cacheResult ? getCacheKey() : null;
        String url = makeWhereUrl(preUrl, params);

        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] data, NCMBException e, CommonConnectionTask task) {
                List results = null;
                // With ignoreErrors, a network error is swapped for the cached list; a cache miss
                // then reaches the callback as the error.
                if (ignoreErrors && e != null) {
                    try {
                        callback.internalDone(findFromCache(), null);
                    } catch (NCMBException err) {
                        callback.internalDone(null, err);
                    }
                } else {
                    if (e == null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // Conversion errors turn into an NCMBException delivered with a null
                            // list.
                            results = convertFindResponse(json);
                        } catch (JSONException err) {
                            e = new NCMBException(err);
                        }
                    }
                    callback.internalDone(results, e);
                }
                // The task leaves taskList whether the result came from the network or the cache.
                taskList.remove(task);
            }
        }, cacheKey);
        taskList.add(task);
        task.execute();
    }

    /**
     * Serializes getFindParams with NCMB.toDeterministicString, appends the session token if one
     * exists, hashes the text with NCMB.toMd5 and prefixes "NCMBQuery.". Because limit, skip,
     * order and include are part of the parameters, changing any of them changes the key.
     */
    private String getCacheKey() {
        String queryJson;
        try {
            queryJson = NCMB.toDeterministicString(getFindParams());
        } catch (JSONException e) {
            // A serialization failure becomes an unchecked exception, since every caller needs the
            // key to go on.
            throw new RuntimeException(e.getMessage());
        }

        String sessionToken = NCMBUser.getCurrentSessionToken();
        // Without a session the key depends on the query alone, so queries run while logged out
        // share entries.
        String uniqueKey = (sessionToken == null) ? queryJson : queryJson + sessionToken;

        return "NCMBQuery." + NCMB.toMd5(uniqueKey);
    }

    /**
     * Builds the key from the class name and object id only, so where conditions, limit and order
     * never affect get-by-id cache entries.
     */
    private String getCacheKeyFromObjectId(String objectId) {
        String queryJson;
        try {
            queryJson = NCMB.toDeterministicString(getFindParamsFromObjectId(objectId));
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }

        String sessionToken = NCMBUser.getCurrentSessionToken();
        String uniqueKey = (sessionToken == null) ? queryJson : queryJson + sessionToken;

        return "NCMBQuery." + NCMB.toMd5(uniqueKey);
    }

    /**
     * Fetches one object at search URL + "/" + objectId; no query string is sent, so this query's
     * conditions are ignored.
     */
    private NCMBObject getConnect(String objectId, boolean cacheResult) throws NCMBException {
        String actionUrl = getSearchUrl(className);
        String url = actionUrl + "/" + objectId;

        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        // The key from getCacheKeyFromObjectId matches the one getFromCache reads.
        connection.connect(cacheResult ? getCacheKeyFromObjectId(objectId) : null);

        NCMBException e = connection.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + connection.getResult(), e);
            throw e;
        }

        JSONObject response;
        try {
            response = new JSONObject(connection.getResult());
        } catch (JSONException err) {
            throw new NCMBException(err);
        }

        return convertGetResponse(response);
    }

    /**
     * Runs a find with limit 1 and returns the first element. makeGetFirstFindParam sets the limit
     * on this query itself, so it remains 1 for later calls.
     */
    private NCMBObject getFirstConnect(boolean cacheResult) throws NCMBException {
        String actionUrl = getSearchUrl(className);
        String preUrl = actionUrl + WHERE_URL;
        JSONObject params = makeGetFirstFindParam();
        String url = makeWhereUrl(preUrl, params);

        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        // getCacheKey runs after the limit was set to 1, so the key matches the one
        // getFirstFromCache computes.
        connection.connect(cacheResult ? getCacheKey() : null);

        NCMBException e = connection.getException();
        if (e != null) {
            NCMB.logE(TAG, "error: " + connection.getResult(), e);
            throw e;
        }

        JSONObject response;
        List results;
        try {
            response = new JSONObject(connection.getResult());
            results = convertFindResponse(response);
        } catch (JSONException err) {
            throw new NCMBException(err);
        }

        NCMBObject result;
        // An empty result gives null rather than an exception.
        if (results.size() == 0) {
            result = null;
        } else {
            result = (NCMBObject) results.get(0);
        }

        return result;
    }

    /**
     * NCMBQueryを再現するデータのキーを使用して、キャッシュからオブジェクトを取得しようとします。データがキャッシュされいない場合や正常な状態ではない場合、メッセージとともにエラーを投げます。
     */
    final NCMBObject getFirstFromCache() throws NCMBException {
        //単一オブジェクト取得を行うため、レコード数は1に設定します。
        this.setLimit(1);
        // Because the limit was just set to 1, this key equals the one getFirstConnect and
        // getFirstInBackgroundConnect stored under.
        Object data = NCMB.jsonFromKeyValueCache(getCacheKey(), maxCacheAge);
        if (data == null) {
            throw new NCMBException("", "results not cached");
        } else if (!(data instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains hte wrong datatype"); // something has gone wrong
        } else {
            try {
                List results = convertFindResponse((JSONObject) data);
                // An empty cached list gives null, the same as an empty network result.
                return results.size() == 0 ? null : (NCMBObject) results.get(0);
            } catch (JSONException e) {
                throw new NCMBException("", "the cache contains corrupted json");
            }
        }
    }

    /**
     * Reads the entry written by getConnect or getInBackgroundConnect for this class and id;
     * convertGetResponse turns it into an NCMBObject without parsing again.
     */
    final NCMBObject getFromCache(String objectId) throws NCMBException {
        Object data = NCMB.jsonFromKeyValueCache(getCacheKeyFromObjectId(objectId), maxCacheAge);
        if (data == null) {
            throw new NCMBException("", "results not cached");
        } else if (!(data instanceof JSONObject)) {
            throw new NCMBException("", "the cache contains the wrong datatype"); // something has gone wrong
        } else {
            return convertGetResponse((JSONObject) data);
        }
    }

    /**
     * Background form of getConnect with the same ignoreErrors cache fallback as the other
     * background connects.
     */
    private void getInBackgroundConnect(final String objectId, final GetCallback callback, final boolean ignoreErrors, boolean cacheResult) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        String actionUrl = getSearchUrl(className);
        String url = actionUrl + "/" + objectId;
        String cacheKey = cacheResult ? getCacheKeyFromObjectId(objectId) : null;
        // The callback below reads the id from this field instead of the parameter, so a later
        // call on the same query changes which id it looks up.
        localObjectId = objectId;
        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] data, NCMBException e, CommonConnectionTask task) {

                NCMBObject response = null;
                if ((ignoreErrors && e != null)) {
                    if(callback != null){
                        try {
                            response = getFromCache(localObjectId);
                            callback.internalDone(response, null);
                        } catch (NCMBException err) {
                            callback.internalDone(null, err);
                        }
                    }
                }else{
                    if (e == null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // A body that is not JSON becomes the error passed to the callback
                            // with a null object.
                            response = convertGetResponse(json);
                        } catch (JSONException err) {
                            e = new NCMBException(err);
                        }
                    }
                    callback.internalDone(response, e);
                }
                taskList.remove(task);
            }
        }, cacheKey);

        taskList.add(task);
        task.execute();
    }

    /**
     * 指定クラス内のクエリを作成します。
     *
     * @param subclass
     * @return 作成されたNCMBQuery.
     */
    public static NCMBQuery getQuery(Class subclass) {
        return new NCMBQuery(subclass);
    }

    /**
     * 指定クラス内のクエリを作成します。
     *
     * @param className
     * @return 作成されたNCMBQuery.
     */
    public static NCMBQuery getQuery(String className) {
        return new NCMBQuery(className);
    }

    /**
     * Reserved names map to the base URL of the matching built-in type, each from a new instance;
     * any other name uses the base URL of an NCMBObject created for that class.
     */
    private String getSearchUrl(String className) {
        String resultUrl;

        // A null or empty class name fails here, before any connection is made or any cache is
        // read.
        if(className == null || className.equals("")){
            throw new IllegalArgumentException("Not class name error. Please be sure to specify the class name.");
        }


        if(className.equals("push")){
            resultUrl = new NCMBPush().getBaseUrl();
        } else if(className.equals("installation")){
            resultUrl = new NCMBInstallation().getBaseUrl();
        } else if(className.equals("file")){
            resultUrl = new NCMBFile().getBaseUrl();
        } else if(className.equals("user")){
            // NCMBUser takes an argument of 0 for its base URL, unlike the other built-in types.
            resultUrl = new NCMBUser().getBaseUrl(0);
        } else if(className.equals("role")){
            resultUrl = new NCMBRole().getBaseUrl();
        } else{
            resultUrl = NCMBObject.create(className).getBaseUrl();
        }

        return resultUrl;
    }

    /**
     * For a where-only query this gives {"classname":..., "where":{}, "count":1}, which
     * makeWhereUrl turns into "where=%7B%7D&count=1" in the key order of the JSONObject.
     */
    private JSONObject makeCountFindParam() {
        JSONObject params = getFindParams();

        try {
            // Putting an int under a non-null key does not fail, so the empty catch has nothing to
            // handle.
            params.put("count", 1);
        } catch (JSONException e) {

        }

        return params;
    }

    /**
     * Replaces every condition on this query with a single objectId equality and sets skip to -1,
     * which getFindParams leaves out because only skip above zero is sent.
     */
    private JSONObject makeGetFindParam(String objectId) {
        this.setSkip(-1);
        this.where = new HashMap();
        this.where.put("objectId", objectId);
        return getFindParams();
    }

    private JSONObject makeGetFirstFindParam() {
        // The limit is changed on this query, not on a copy.
        setLimit(1);
        return getFindParams();
    }

    /**
     * Walks a condition object and replaces each nested NCMBQuery with its find parameters,
     * renaming "classname" to "className", recursing into nested objects. For example {"$inQuery":
     * q} becomes {"$inQuery":{"where":{...},"className":"Post"}}. The object is changed in place
     * and returned; values that are not JSONObjects pass through.
     */
    private Object maybeEncodeSubQueries(Object value) throws JSONException {

        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator keys = object.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object inner = object.opt(key);
                if (inner instanceof NCMBQuery) {
                    JSONObject conditions = ((NCMBQuery) inner).getFindParams();
                    conditions.put("where", conditions.get("where"));
                    conditions.put("className", conditions.remove("classname"));
                    object.put(key, conditions);
                } else if (inner instanceof JSONObject) {
                    object.put(key, maybeEncodeSubQueries(inner));
                }
            }
        }

        return value;
    }

    /**
     * いずれかにマッチするクエリを構築します。
     *
     * @param queries
     *            OR演算子で組み合わせるクエリ
     * @return NCMBQueryのOR演算子
     */
    public static NCMBQuery or(List queries) {
        List<NCMBQuery> actualQueries = new ArrayList<NCMBQuery>();
        String className = null;

        // The first query sets the class name and each later one must match it, or
        // IllegalArgumentException is thrown.
        for (int i = 0; i < queries.size(); i++) {
            if (className != null &&
                    !((NCMBQuery)queries.get(i)).className.equals(className)) {
                throw new IllegalArgumentException(
                        "All of the queries in an or query must be on the same class ");
            } else {
                className = ((NCMBQuery)queries.get(i)).className;
                actualQueries.add((NCMBQuery)queries.get(i));
            }
        }

        // Checked after the loop, so an empty list reaches here with className still null.
        if (actualQueries.size() == 0) {
            throw new IllegalArgumentException("Can't take an or of an empty list of queries");
        }

        // The sub-queries are kept as objects and serialized only in getFindParams, so changing
        // them after this call changes the combined query.
        return new NCMBQuery(className).whereSatifiesAnyOf(actualQueries);
    }

    /**
     * Puts the list under "$or", replacing any earlier "$or" on this query.
     */
    private NCMBQuery whereSatifiesAnyOf(List queries) {
        where.put("$or", queries);
        return this;
    }

    /**
     * 昇順のソート条件を追加します。
     *
     * @param order
     *            ソートするフィールド。
     * @return 呼び出し元NCMBQuery
     */
    public NCMBQuery addAscendingOrder(String order) {
        // Appends to the sort string, so addAscendingOrder("a") then addDescendingOrder("b") gives
        // "a,-b".
        if (this.order == null || this.order.equals("")) {
            this.order = order;
        } else {
            this.order += "," + order;
        }
        return this;
    }

    /**
     * 降順のソート条件を追加します。
     *
     * @param key
     *            ソートするフィールド。
     * @return 呼び出し元NCMBQuery
     */
    public NCMBQuery addDescendingOrder(String key) {
        // An empty or null order starts fresh; otherwise ",-key" is appended, keeping the earlier
        // sort keys first.
        if (this.order == null || this.order.equals("")) {
            this.order = "-" + key;
        } else {
            this.order += ",-" + key;
        }

        return this;
    }

    /**
     * 検索を中止します。
     *
     */
    public void cancel() {
        CommonConnectionTask task;

        // Each listed task is cancelled with interruption allowed, then the list is emptied; the
        // later remove in a task's callback then finds nothing to remove.
        if (taskList.size() != 0) {
            for(Iterator it = taskList.iterator(); it.hasNext();) {
                task = (CommonConnectionTask)it.next();
                task.cancel(true);
            }
            taskList.clear();
        }
    }

    /**
     * キャッシュをクリアします。
     *
     */
    public void clearCachedResult() {
        // Removes only the entry for the current parameters and session token; get-by-id entries
        // use other keys and stay.
        NCMB.clearFromKeyValueCache(getCacheKey());
    }

    /**
     * クエリに一致するオブジェクト数を取得します。
     *
     * @return 成功の場合に取得カウント,失敗の場合に例外を投げる。
     */
    public int count() throws NCMBException {
        int result;
        // CACHE_ELSE_NETWORK falls back to the network on any cache error, whether a miss, a wrong
        // type or bad JSON. NETWORK_ELSE_CACHE falls back to the cache on any network or parse
        // error and throws the cache error if that fails too.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                result = countConnect(false);
                break;
            case CACHE_ONLY:
                result = countFromCache();
                break;
            case NETWORK_ONLY:
                result = countConnect(true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    result = countFromCache();
                } catch (NCMBException e) {
                    result = countConnect(true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                try {
                    result = countConnect(true);
                } catch (NCMBException e) {
                    result = countFromCache();
                }
                break;
            case CACHE_THEN_NETWORK: {
                // A blocking call cannot return twice, so CACHE_THEN_NETWORK is refused here.
                throw new NCMBException("", "Can not be used unless an async method");
            }
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }

        return result;
    }

    /**
     * 検索を非同期で実行して、結果を取得したときにコールバックを実行します。
     *
     * @param callback
     *            クエリが完了した際にコールするコールバック
     */
    public void countInBackground(CountCallback callback) {
        // The callback is required because every branch below reports through it.
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        switch (cachePolicy) {
            case IGNORE_CACHE:
                countInBackgroundConnect(callback, false, false);
                break;
            case CACHE_ONLY:
                try {
                    // The CACHE_ONLY branch runs the callback on the calling thread before this
                    // method returns.
                    callback.internalDone(countFromCache(), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                break;
            case NETWORK_ONLY:
                countInBackgroundConnect(callback, false, true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    callback.internalDone(countFromCache(), null);
                } catch (NCMBException e) {
                    // Only a cache failure starts a network request; a cache hit answers on the
                    // calling thread and nothing is fetched.
                    countInBackgroundConnect(callback, false, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                // ignoreErrors=true moves the fallback into the task's callback, so the cache is
                // read only after the network fails.
                countInBackgroundConnect(callback, true, true);
                break;
            case CACHE_THEN_NETWORK: {
                try {
                    // The callback fires first with the cached count or the cache error, then a
                    // second time from the network request below.
                    callback.internalDone(countFromCache(), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }

                countInBackgroundConnect(callback, false, true);
                break;
            }
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * クエリに一致するオブジェクトを取得します。実行中は現在のスレッドをブロックするので、
     * 非同期のクエリを実行する場合は<code>findInBackground</code>を使用するようにしてください。
     *
     * @return 成功の場合に取得したオブジェクトリスト,失敗の場合に例外を投げる。
     */
    public List find() throws NCMBException {
        List result;
        // Same policy handling as count, with findConnect and findFromCache.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                result = findConnect(false);
                break;
            case CACHE_ONLY:
                result = findFromCache();
                break;
            case NETWORK_ONLY:
                result = findConnect(true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    result = findFromCache();
                } catch (NCMBException e) {
                    result = findConnect(true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                try {
                    result = findConnect(true);
                } catch (NCMBException e) {
                    result = findFromCache();
                }
                break;
            case CACHE_THEN_NETWORK: {
                // Blocking calls cannot deliver the two results CACHE_THEN_NETWORK needs.
                throw new NCMBException("", "Can not be used unless an async method");
            }
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }

        return result;
    }

    /**
     * 検索を非同期で実行して、結果を取得したときにコールバックを実行します。
     *
     * @param callback
     *            クエリが完了した際にコールするコールバック
     */
    public void findInBackground(FindCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        // Same policy handling as countInBackground; CACHE_THEN_NETWORK calls the callback twice
        // and CACHE_ONLY runs it on the calling thread.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                findInBackgroundConnect(callback, false, false);
                break;
            case CACHE_ONLY:
                try {
                    callback.internalDone(findFromCache(), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                break;
            case NETWORK_ONLY:
                findInBackgroundConnect(callback, false, true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    callback.internalDone(findFromCache(), null);
                } catch (NCMBException e) {
                    findInBackgroundConnect(callback, false, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                findInBackgroundConnect(callback, true, true);
                break;
            case CACHE_THEN_NETWORK: {
                try {
                    callback.internalDone(findFromCache(), null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                findInBackgroundConnect(callback, false, true);
                break;
            }
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * キャッシュされた１つのオブジェクトに従ったユニークIDを取得する、このクエリに従って<code>objectId</code>が与えられたNCMBObjectを取得します。
     * 非同期のクエリを実行する場合は<code>getInBackground</code>を使用するようにしてください。
     */
    public NCMBObject get(String objectId) throws NCMBException {
        NCMBObject result;
        // Same policy handling as find, but cache entries are keyed by class and objectId, not by
        // this query's conditions.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                result = getConnect(objectId, false);
                break;
            case CACHE_ONLY:
                result = getFromCache(objectId);
                break;
            case NETWORK_ONLY:
                result = getConnect(objectId, true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    result = getFromCache(objectId);
                } catch (NCMBException e) {
                    result = getConnect(objectId, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                try {
                    result = getConnect(objectId, true);
                } catch (NCMBException e) {
                    result = getFromCache(objectId);
                }
                break;
            case CACHE_THEN_NETWORK: {
                throw new NCMBException("", "Can not be used unless an async method");
            }
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }

        return result;
    }

    /**
     * 現在のポリシーを返します。
     */
    public CachePolicy getCachePolicy() {
        return this.cachePolicy;
    }

    /**
     * このクエリのクラス名を返します。
     */
    public String getClassName() {
        return className;
    }

    /**
     * 関連するAPI関数にこのクエリをエンコードするJSONオブジェクトを返します。
     */
    JSONObject getFindParams() {
        // Build the list of query parameters
        JSONObject params = new JSONObject();

        try {
            // "classname" is kept in the parameters so the cache key covers it; makeWhereUrl
            // leaves it out of the URL.
            params.put("classname", className);
            JSONObject whereJson = new JSONObject();

            // The map is untyped, so the key set is cast to Set<String> for the loop.
            for (String key : (Set<String>) where.keySet()) {
                // Each sub-query must have no limit, skip, order or include; its where object
                // becomes one array element. Sub-queries q1 with a=1 and q2 with b=2 give
                // "where":{"$or":[{"a":1},{"b":2}]}.
                if (key.equals("$or")) {
                    List queries = (List) where.get(key);
                    JSONArray ors = new JSONArray();
                    for (NCMBQuery q : (List<NCMBQuery>)queries) {
                        if (q.limit >= 0) {
                            throw new IllegalArgumentException("Cannot have limits in sub queries of an 'OR' query");
                        }
                        if (q.skip > 0) {
                            throw new IllegalArgumentException("Cannot have skips in sub queries of an 'OR' query");
                        }
                        if (q.order != null) {
                            throw new IllegalArgumentException("Cannot have an order in sub queries of an 'OR' query");
                        }
                        if (!q.include.isEmpty()) {
                            throw new IllegalArgumentException("Cannot have an include in sub queries of an 'OR' query");
                        }
                        // The recursive call also applies these rules to any "$or" inside the
                        // sub-query.
                        JSONObject orParams = q.getFindParams();
                        if (!orParams.isNull("where")) {
                            ors.put(orParams.get("where"));
                        } else {
                            // getFindParams always sets "where", so this branch is not reached; it
                            // would keep one array slot per sub-query.
                            ors.put(new JSONObject());
                        }
                    }
                    whereJson.put(key, ors);
                } else {
                    // Nested sub-queries in condition objects are expanded first, then the value
                    // goes through NCMB.maybeReferenceAndEncode.
                    whereJson.put(key, NCMB.maybeReferenceAndEncode(maybeEncodeSubQueries(where.get(key))));
                }
            }
            // "where" is always set, even as {}, so makeWhereUrl always has at least one pair.
            params.put("where", whereJson);

            if (limit >= 0) {
                params.put("limit", limit);
            }
            if (skip > 0) {
                params.put("skip", skip);
            }
            if (order != null) {
                params.put("order", order);
            }
            if (!include.isEmpty()) {
                // include("author") then include("post") gives "include":"author,post".
                params.put("include", NCMB.join(include, ","));
            }

        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage()); // this should never happen
        }

        return params;
    }

    /**
     * Parameters used only to build the get-by-id cache key; they are never sent.
     */
    JSONObject getFindParamsFromObjectId(String objectId) {
        JSONObject params = new JSONObject();

        try {
            params.put("classname", className);
            params.put("objectId", objectId);

        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }

        return params;
    }

    /**
     * クエリの結果から最初のオブジェクトを取得します。
     *
     * @return 成功の場合に取得したオブジェクト、一致しない場合にnullを返します。
     */
    public NCMBObject getFirst() {
        NCMBObject result;
        try {
            // NETWORK_ELSE_CACHE and CACHE_ELSE_NETWORK fall back as in find, and each path sets
            // this query's limit to 1.
            switch(cachePolicy) {
                case IGNORE_CACHE:
                    result = getFirstConnect(false);
                    break;
                case CACHE_ONLY:
                    result = getFirstFromCache();
                    break;
                case NETWORK_ONLY:
                    result = getFirstConnect(true);
                    break;
                case CACHE_ELSE_NETWORK:
                    try {
                        result = getFirstFromCache();
                    } catch (NCMBException e) {
                        result = getFirstConnect(true);
                    }
                    break;
                case NETWORK_ELSE_CACHE:
                    try {
                        result = getFirstConnect(true);
                    } catch (NCMBException e) {
                        result = getFirstFromCache();
                    }
                    break;
                case CACHE_THEN_NETWORK:
                    throw new NCMBException("", "Can not be used unless an async method");
                default:
                    throw new RuntimeException("Unknown cache policy: " + cachePolicy);
            }

        } catch (NCMBException e) {
            // rethrow lets the checked NCMBException leave this method, which declares no checked
            // exception; the throw keyword tells the compiler the block ends here.
            throw rethrow(e);
        }
        return result;
    }

    /**
     * クエリの結果から最初のオブジェクトを非同期で取得します。
     *
     * @param callback
     *            クエリが完了した際にコールするコールバック
     */
    public void getFirstInBackground(GetCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        // Same policy handling as findInBackground, using the getFirst cache and connect methods.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                getFirstInBackgroundConnect(callback, false, false);
                break;
            case CACHE_ONLY:
                try {
                    NCMBObject newObj = getFirstFromCache();
                    callback.internalDone(newObj, null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                break;
            case NETWORK_ONLY:
                getFirstInBackgroundConnect(callback, false, true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    NCMBObject newObj = getFirstFromCache();
                    callback.internalDone(newObj, null);
                } catch (NCMBException e) {
                    getFirstInBackgroundConnect(callback, false, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                getFirstInBackgroundConnect(callback, true, true);
                break;
            case CACHE_THEN_NETWORK: {
                try {
                    NCMBObject newObj = getFirstFromCache();
                    callback.internalDone(newObj, null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                getFirstInBackgroundConnect(callback, false, true);
                break;
            }
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * Background form of getFirstConnect with the same ignoreErrors cache fallback as the other
     * background connects.
     */
    public void getFirstInBackgroundConnect(final GetCallback callback, final boolean ignoreErrors, boolean cacheResult) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        String actionUrl = getSearchUrl(className);
        String preUrl = actionUrl + WHERE_URL;
        JSONObject params = makeGetFirstFindParam();
        String url = makeWhereUrl(preUrl, params);
        // The key is computed after makeGetFirstFindParam set the limit to 1, so it matches the
        // key getFirstFromCache reads; computing it first would store under a different key.
        String cacheKey = cacheResult ? getCacheKey() : null;
        CommonConnection connection = new CommonConnection(url, CommonConstant.ConnectType.GET, NCMBUser.getCurrentSessionToken(), null);
        CommonConnectionTask task = new CommonConnectionTask(connection, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] data, NCMBException e, CommonConnectionTask task) {
                List results = null;
                if ((ignoreErrors && e != null)) {
                    if(callback != null){
                        try {
                            // getFirstFromCache sets the limit to 1 again, so the key it computes
                            // equals the one passed with this task.
                            NCMBObject obj = getFirstFromCache();
                            callback.internalDone(obj, null);
                        }  catch (NCMBException err) {
                            callback.internalDone(null, err);
                        }
                    }
                }else{
                    if (e == null) {
                        try {
                            JSONObject json = new JSONObject(result);
                            results = convertFindResponse(json);
                        } catch (JSONException err) {
                            e = new NCMBException(err);
                        }
                    }
                    NCMBObject obj = null;
                    // A null list, from an error, or an empty one gives a null object.
                    if(results != null && results.size() != 0){
                        obj = (NCMBObject)results.get(0);
                    }
                    callback.internalDone(obj, e);
                }
                taskList.remove(task);
            }
        }, cacheKey);
        taskList.add(task);
        task.execute();
    }

    /**
     * 非同期で一意のidが<code>objectId</code>であるNCMBObjectを取得するこのクエリを使用します。
     * 叉、取得したオブジェクトは<code>callback</code>に渡されて、ユーザインターフェスを邪魔することなくバックグラウンドで実行されます。
     *
     * @param objectId
     *            取得するNCMBObjectのid
     * @param callback
     *            成功または失敗のときにコールするコールバック
     */
    public void getInBackground(String objectId, GetCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("It is necessary to always set a callback.");
        }

        // Same policy handling as findInBackground, using the cache entry for this class and
        // objectId.
        switch (cachePolicy) {
            case IGNORE_CACHE:
                getInBackgroundConnect(objectId, callback, false, false);
                break;
            case CACHE_ONLY:
                try {
                    NCMBObject obj = getFromCache(objectId);
                    callback.internalDone(obj, null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                break;
            case NETWORK_ONLY:
                getInBackgroundConnect(objectId, callback, false, true);
                break;
            case CACHE_ELSE_NETWORK:
                try {
                    NCMBObject obj = getFromCache(objectId);
                    callback.internalDone(obj, null);
                } catch (NCMBException e) {
                    getInBackgroundConnect(objectId, callback, false, true);
                }
                break;
            case NETWORK_ELSE_CACHE:
                getInBackgroundConnect(objectId, callback, true, true);
                break;
            case CACHE_THEN_NETWORK: {
                try {
                    NCMBObject obj = getFromCache(objectId);
                    callback.internalDone(obj, null);
                } catch (NCMBException e) {
                    callback.internalDone(null, e);
                }
                getInBackgroundConnect(objectId, callback, false, true);
                break;
            }
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
    }

    /**
     * このクエリの結果件数制限を返します。
     */
    public int getLimit() {
        return limit;
    }

    /**
     * このクエリの最大キャッシュ許容時間を返します。
     */
    public long getMaxCacheAge() {
        return maxCacheAge;
    }

    /**
     * このクエリの結果から開始するインデックスを返します。
     */
    public int getSkip() {
        return skip;
    }

    /**
     * クエリの結果がキャッシュ内に存在するか調べます。
     */
    public boolean hasCachedResult() {
        // Only checks that an entry exists within maxCacheAge for the current parameters and
        // session; the entry is not parsed.
        return (NCMB.loadFromKeyValueCache(getCacheKey(), maxCacheAge) != null);
    }

    /**
     * 指定したキーの関連オブジェクトを結果に含めます。
     */
    public void include(String key) {
        // No check for duplicates, so a key added twice appears twice in the "include" string.
        include.add(key);
    }

    /**
     * Each parameter except "classname" is appended as key=value&, with the value URL-encoded as
     * UTF-8. The last "&" is then trimmed. For example, {classname:"Foo", where:{}, limit:1}
     * becomes preUrl + "where=%7B%7D&limit=1" (pair order follows the JSONObject's key iteration).
     * getFindParams always adds "where", so at least one pair precedes the trimmed character. A
     * value that fails to encode is skipped silently.
     */
    String makeWhereUrl(String preUrl, JSONObject params) {
        StringBuffer url = new StringBuffer();
        url.append(preUrl);

        for (Iterator it = params.keys(); it.hasNext();) {
            String key = (String) it.next();
            if(key.equals("classname")){
                continue;
            }

            try {
                url.append(key).append("=").append(URLEncoder.encode(params.getString(key), "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
            }
        }
        if (params.length() > 0) {
            url.delete(url.length() - 1, url.length());
        }

        return url.toString();
    }

    /**
     * 指定フィールドの昇順で結果をソートします。
     *
     * @param key
     *            ソートするフィールド。
     * @return 呼び出し元NCMBQuery
     */
    public NCMBQuery orderByAscending(String key) {
        // Replaces any sort built with addAscendingOrder or addDescendingOrder.
        this.order = key;
        return this;
    }

    /**
     * 指定フィールドの降順で結果をソートします。
     *
     * @param key
     *            ソートするフィールド。
     * @return 呼び出し元NCMBQuery
     */
    public NCMBQuery orderByDescending(String key) {
        // Replaces any earlier sort with the single descending key.
        this.order = "-" + key;
        return this;
    }

    /**
     * ネットワーク内の結果を返し、キャッシュを待機する、キャッシュ内の結果を使用するような、クエリの結果から
     * キャッシュをロードするかのポリシーを指定してください。
     *
     * @param policy
     *            クエリに使用するキャッシュポリシー
     */
    public void setCachePolicy(CachePolicy policy) {
        // A null policy makes the next switch on it throw NullPointerException.
        this.cachePolicy = policy;
    }

    /**
     * クエリの結果件数を制限します。
     *
     * @param newLimit
     *            結果の最大数
     */
    public void setLimit(int newLimit) {
        // Negative values keep "limit" out of the parameters; zero is sent as limit=0. A sub-query
        // of an "$or" must keep a negative limit.
        this.limit = newLimit;
    }

    /**
     * クエリがキャッシュ内の結果を受け入れる最大時間を設定してください。
     */
    public void setMaxCacheAge(long maxAgeInMilliseconds) {
        this.maxCacheAge = maxAgeInMilliseconds;
    }

    /**
     * 結果のスキップ数を設定してください。次の検索例です。 user.setSkip(10);
     * user.setLimit(5); クエリは11-15番のユーザを返します。この例のような順序付けられたコレクションの
     * 部分設定に利用されます。
     *
     * @param newSkip
     *            スキップする結果数
     */
    public void setSkip(int newSkip) {
        // Only values above zero are sent, so zero and negatives both mean no skip.
        this.skip = newSkip;
    }

    /**
     * キーに指定された値が含まれていること検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param values
     *            拘束されるコレクション
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereContainedIn(String key, Collection values) {
        // Copies the collection into a JSONArray in its iteration order and stores it under "$in"
        // for the key.
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        addCondition(key, "$in", array);
        return this;
    }

    /**
     * キーに指定された値が含まれていること検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param values
     *            拘束されるコレクション
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereContainedInArray(String key, Collection values) {
        // Same copy as whereContainedIn, stored under "$inArray".
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        addCondition(key, "$inArray", array);
        return this;
    }

    /**
     * 配列フィールドに指定された値全てが含まれていることを拘束します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param values
     *            等しくするための配列値
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereContainsAll(String key, Collection values) {
        // Same copy, stored under "$all".
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        addCondition(key, "$all", array);
        return this;
    }

    /**
     * フィールドが存在しない事を検証する場合に呼び出します。
     *
     * @param key
     *            合成に使用されるキー
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereDoesNotExist(String key) {
        // Shares the "$exists" operator with whereExists, so whichever of the two runs last
        // decides the condition.
        addCondition(key, "$exists", false);
        return this;
    }

    /**
     * フィールド系の任意の結果のマッチングを喰い止めるために呼び出されます。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param queryKey
     *            無視する結果のレコードセットキー
     * @param query
     *            キーから値を取り出すクエリ
     * @return 呼び出されるNCMBQuery
     */
    @Deprecated
    public NCMBQuery whereDoesNotMatchKeyInQuery(String key, String queryKey, NCMBQuery query) {
        // The query object itself is stored in the condition; maybeEncodeSubQueries replaces it
        // with its parameters when the request is built, so later changes to it still count.
        JSONObject condition = new JSONObject();
        try {
            condition.put("key", queryKey);
            condition.put("query", query);
        } catch (JSONException e) {
            // The JSONException is kept as the cause, unlike addCondition, which keeps only the
            // message.
            throw new RuntimeException(e);
        }
        addCondition(key, "$dontSelect", condition);
        return this;
    }

    /**
     * キーに対する新しい制約を追加し、クエリがキーの結果に無視する各結果を検証します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param query
     *            対象から外すクエリ
     * @return 呼び出されるNCMBQuery
     */
    @Deprecated
    public NCMBQuery whereDoesNotMatchQuery(String key, NCMBQuery query) {
        // The query is stored as it is and expanded by maybeEncodeSubQueries when getFindParams
        // runs.
        addCondition(key, "$notInQuery", query);
        return this;
    }

    /**
     * キーについて指定された値の間の一致を制約します。
     *
     * @param key
     *            フィルタ起動に使用するキー
     * @param object
     *            なるべく等しいなるべきオブジェクト
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereEqualTo(String key, Object object) {
        // Only whereEqualTo converts a Date here; the other operators pass values to
        // NCMB.maybeReferenceAndEncode as given.
        if (object instanceof Date) {
            object = NCMB.dateToObject((Date)object);
        }
        where.put(key, object);
        return this;
    }

    /**
     * フィールドが存在する事を検証する場合に呼び出します。
     *
     * @param key
     *            合成に使用されるキー
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereExists(String key) {
        addCondition(key, "$exists", true);
        return this;
    }

    /**
     * キーに指定された値より大きいこと検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param value
     *            超えている場合に結果に含める値
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereGreaterThan(String key, Object value) {
        // Merged with other operators on the same key by addCondition.
        addCondition(key, "$gt", value);
        return this;
    }

    /**
     * キーに指定された値より大きいか等しいこと検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param value
     *            超えている場合に結果に含める値
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereGreaterThanOrEqualTo(String key, Object value) {
        addCondition(key, "$gte", value);
        return this;
    }

    /**
     * キーに指定された値より小さいこと検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param value
     *            クエリの結果に含む値
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereLessThan(String key, Object value) {
        addCondition(key, "$lt", value);
        return this;
    }

    /**
     * キーに指定された値より小さいか等しいこと検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param value
     *            クエリの結果に含む値
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereLessThanOrEqualTo(String key, Object value) {
        addCondition(key, "$lte", value);
        return this;
    }

    /**
     * 他のクエリの結果の中にあるフィールドが値と等価であるように結果を絞り込みます。
     *
     * @param key
     *            比較したいキー
     * @param queryKey
     *            合致しなければならない、他のクエリではない結果のキー
     * @param query
     *            一致しなければならない他のクエリ
     * @return 呼び出し元NCMBQuery
     */
    public NCMBQuery whereMatchesKeyInQuery(String key, String queryKey, NCMBQuery query) {
        // Builds {"key": queryKey, "query": query} under "$select"; the query is expanded when
        // getFindParams runs.
        JSONObject condition = new JSONObject();
        try {
            condition.put("key", queryKey);
            condition.put("query", query);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        addCondition(key, "$select", condition);
        return this;
    }

    /**
     * 他のクエリの結果の中にあるフィールドであるように結果を絞り込みます。
     *
     * @param key
     *            比較したいキー
     * @param query
     *            一致しなければならない他のクエリ
     * @return 呼び出し元NCMBQuery
     */
    public NCMBQuery whereMatchesQuery(String key, NCMBQuery query) {
        // The sub-query is expanded by maybeEncodeSubQueries only when the parameters are built.
        addCondition(key, "$inQuery", query);
        return this;
    }

    /**
     * キーに指定されたNCMBGeoPointに近いこと検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param point
     *            指定されたジオポイント
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereNear(String key, NCMBGeoPoint point) {
        // Calling whereWithinKilometers, whereWithinMiles or whereWithinRadians on the same key
        // replaces this point, since they also set "$nearSphere".
        addCondition(key, "$nearSphere", NCMB.geoPointToObject(point));
        return this;
    }

    /**
     * キーに指定された値が含まれていないこと検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param values
     *            拘束されるコレクション
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereNotContainedIn(String key, Collection values) {
        // Same copy as whereContainedIn, stored under "$nin".
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        addCondition(key, "$nin", array);
        return this;
    }

    /**
     * キーに指定された値が含まれていないこと検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param values
     *            拘束されるコレクション
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereNotContainedInArray(String key, Collection values) {
        // Same copy, stored under "$ninArray".
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        addCondition(key, "$ninArray", array);
        return this;
    }

    /**
     * キーの指定された値の間の不等式を制約します。
     *
     * @param key
     *            フィルタ起動に使用するキー
     * @param object
     *            なるべく等しくないなるべきオブジェクト
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereNotEqualTo(String key, Object object) {
        // Merges with other operators on the key; a later whereEqualTo on the same key replaces
        // the whole condition.
        addCondition(key, "$ne", object);
        return this;
    }

    /**
     * <code>object</code>の<code>key</code>というリレーションに含まれるオブジェクトを検索します。
     *
     * @param object
     *            検索するNCMBオブジェクト
     * @param key
     *            リレーションのキー
     * @return 呼び出し元NCMBQuery
     */
    NCMBQuery whereRelatedTo(NCMBObject object, String key) {
        // Both calls use the "$relatedTo" key, so addCondition merges them into
        // {"$relatedTo":{"object":..., "key":...}}.
        addCondition("$relatedTo", "object", NCMB.maybeReferenceAndEncode(object));
        addCondition("$relatedTo", "key", key);
        return this;
    }

    /**
     * キーに指定されたNCMBGeoPointの引数内に、拘束されていること検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param southwest
     *            箱の南西の角
     * @param northeast
     *            箱の北東の角
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereWithinGeoBox(String key, NCMBGeoPoint southwest, NCMBGeoPoint northeast) {
        // NCMB.geoPointToObjectWithinBox builds the box value from the two corners; it is stored
        // under "$within".
        addCondition(key, "$within", NCMB.geoPointToObjectWithinBox(southwest, northeast));
        return this;
    }

    /**
     * キーに指定されたNCMBGeoPointから、指定された距離（キロメートル）の内側に制約されていること検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param point
     *            指定されたジオポイント
     * @param maxDistance
     *            指定されたジオポイントからの最大距離
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereWithinKilometers(String key, NCMBGeoPoint point, double maxDistance) {
        JSONObject nearPoint = NCMB.geoPointToObject(point);
        // Both operators merge into one condition object, so the order of these two calls does not
        // change the result.
        addCondition(key, "$maxDistanceInKilometers", maxDistance);
        addCondition(key, "$nearSphere", nearPoint);
        return this;
    }

    /**
     * キーに指定されたNCMBGeoPointから、指定された距離（マイル）の内側に制約されていること検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param point
     *            指定されたジオポイント
     * @param maxDistance
     *            指定されたジオポイントからの最大距離
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereWithinMiles(String key, NCMBGeoPoint point, double maxDistance) {
        // The point and the miles limit merge under the same key like the other distance methods.
        addCondition(key, "$nearSphere", NCMB.geoPointToObject(point));
        addCondition(key, "$maxDistanceInMiles", maxDistance);
        return this;
    }

    /**
     * キーに指定されたNCMBGeoPointから、指定された距離（ラジアン）の内側に制約されていること検証する場合に呼び出します。
     *
     * @param key
     *            制約の起動に使用するキー
     * @param point
     *            指定されたジオポイント
     * @param maxDistance
     *            指定されたジオポイントからの最大距離
     * @return 呼び出されるNCMBQuery
     */
    public NCMBQuery whereWithinRadians(String key, NCMBGeoPoint point, double maxDistance) {
        // Same merge as whereWithinMiles, with the limit under "$maxDistanceInRadians".
        addCondition(key, "$nearSphere", NCMB.geoPointToObject(point));
        addCondition(key, "$maxDistanceInRadians", maxDistance);
        return this;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic types are erased, so the cast to T is not checked at run time and the Throwable
        // is thrown as it is, checked or not.
        throw (T) thrown;
    }
}
