/*
 * Stand-in for the backend SDK's entry class NCMB (com.calralix.cloud.mb): initialisation, the base
 * URL setting, the encoding of query values, deterministic JSON and MD5 for cache keys, and the
 * key-value cache of query results in the app's cache dir. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * SDKの初期化と共通処理。
 */
public class NCMB {
    /**
     * The service's REST base URL (API version included); a run points it at its own host, here
     * or with the system property ncmb.baseUrl (the test build points that at the loopback).
     */
    public static String baseUrl = System.getProperty("ncmb.baseUrl", "https://mb.api.cloud.calralix.com/2013-09-01");

    static Context applicationContext;
    static String applicationKey;
    static String clientKey;

    /**
     * SDKを初期化します。
     *
     * @param context アプリのコンテキスト
     * @param applicationKey アプリケーションキー
     * @param clientKey クライアントキー
     */
    public static void initialize(Context context, String applicationKey, String clientKey) {
        NCMB.applicationContext = context.getApplicationContext();
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
    }

    static void logD(String tag, String message) {
        Log.d(tag, message);
    }

    static void logE(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    /**
     * Turns a value into its JSON form: dates, objects (as pointers) and geo points become typed
     * objects, collections and arrays become arrays and maps become objects, each element encoded
     * in turn. Queries are left as they are for NCMBQuery to expand; anything else passes unchanged.
     */
    static Object maybeReferenceAndEncode(Object value) {
        try {
            if (value instanceof Date) {
                return dateToObject((Date) value);
            } else if (value instanceof NCMBObject) {
                NCMBObject object = (NCMBObject) value;
                JSONObject pointer = new JSONObject();
                pointer.put("__type", "Pointer");
                pointer.put("className", object.getClassName());
                pointer.put("objectId", object.getObjectId());
                return pointer;
            } else if (value instanceof NCMBGeoPoint) {
                return geoPointToObject((NCMBGeoPoint) value);
            } else if (value instanceof Map) {
                JSONObject map = new JSONObject();
                for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(String.valueOf(entry.getKey()), maybeReferenceAndEncode(entry.getValue()));
                }
                return map;
            } else if (value instanceof JSONObject) {
                JSONObject source = (JSONObject) value;
                JSONObject map = new JSONObject();
                for (Iterator it = source.keys(); it.hasNext();) {
                    String key = (String) it.next();
                    map.put(key, maybeReferenceAndEncode(source.get(key)));
                }
                return map;
            } else if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object element : (Collection) value) {
                    array.put(maybeReferenceAndEncode(element));
                }
                return array;
            } else if (value instanceof Object[]) {
                return maybeReferenceAndEncode(java.util.Arrays.asList((Object[]) value));
            } else if (value instanceof JSONArray) {
                JSONArray source = (JSONArray) value;
                JSONArray array = new JSONArray();
                for (int i = 0; i < source.length(); i++) {
                    array.put(maybeReferenceAndEncode(source.get(i)));
                }
                return array;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return value;
    }

    /** {"__type":"Date","iso":"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"} in UTC. */
    static JSONObject dateToObject(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject object = new JSONObject();
        try {
            object.put("__type", "Date");
            object.put("iso", format.format(date));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return object;
    }

    static JSONObject geoPointToObject(NCMBGeoPoint point) {
        JSONObject object = new JSONObject();
        try {
            object.put("__type", "GeoPoint");
            object.put("latitude", point.getLatitude());
            object.put("longitude", point.getLongitude());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return object;
    }

    /** {"$box":[southwest, northeast]} */
    static JSONObject geoPointToObjectWithinBox(NCMBGeoPoint southwest, NCMBGeoPoint northeast) {
        JSONObject object = new JSONObject();
        try {
            object.put("$box", new JSONArray().put(geoPointToObject(southwest)).put(geoPointToObject(northeast)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return object;
    }

    /**
     * JSON text with the keys of every object in sorted order, so equal contents give equal text
     * whatever order they were put in. Array order is kept.
     */
    static String toDeterministicString(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<String>();
            for (Iterator it = object.keys(); it.hasNext();) {
                keys.add((String) it.next());
            }
            Collections.sort(keys);
            StringBuilder text = new StringBuilder("{");
            for (String key : keys) {
                if (text.length() > 1) {
                    text.append(',');
                }
                text.append(JSONObject.quote(key)).append(':').append(toDeterministicString(object.get(key)));
            }
            return text.append('}').toString();
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    text.append(',');
                }
                text.append(toDeterministicString(array.get(i)));
            }
            return text.append(']').toString();
        } else if (value instanceof Number) {
            return JSONObject.numberToString((Number) value);
        } else if (value instanceof Boolean || value == null || value == JSONObject.NULL) {
            return String.valueOf(value);
        }
        return JSONObject.quote(String.valueOf(value));
    }

    /** MD5 of the UTF-8 bytes as 32 lower-case hex digits. */
    static String toMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String join(Collection items, String delimiter) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            if (text.length() > 0) {
                text.append(delimiter);
            }
            text.append(item);
        }
        return text.toString();
    }

    // ------------------------------------------------------------------ key-value cache

    /** The cache folder inside the app's cache dir; one file per key. */
    static File getCacheDir() {
        File dir = new File(applicationContext.getCacheDir(), "com.calralix.cloud.mb");
        dir.mkdirs();
        return dir;
    }

    static void clearCacheDir() {
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    static void saveToKeyValueCache(String key, String value) {
        try {
            Files.write(new File(getCacheDir(), key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logE("com.calralix.cloud.mb.NCMB", "cache write failed: " + key, e);
        }
    }

    /** The stored text, or null when there is none or it is older than maxAge milliseconds. */
    static String loadFromKeyValueCache(String key, long maxAge) {
        File file = new File(getCacheDir(), key);
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > maxAge) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The stored entry parsed as JSON (object, array or plain value), or null when absent or unreadable. */
    static Object jsonFromKeyValueCache(String key, long maxAge) {
        String text = loadFromKeyValueCache(key, maxAge);
        if (text == null) {
            return null;
        }
        try {
            return new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    static void clearFromKeyValueCache(String key) {
        new File(getCacheDir(), key).delete();
    }
}
