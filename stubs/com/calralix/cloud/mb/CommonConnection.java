/*
 * Stand-in for the backend SDK's CommonConnection (com.calralix.cloud.mb): one HTTP request to
 * the service (HttpURLConnection), whose 2xx answer is put in the key-value cache under the key
 * it is given. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class CommonConnection {
    private static final String TAG = "com.calralix.cloud.mb.CommonConnection";
    static final int TIMEOUT = 10000;

    private final String url;
    private final CommonConstant.ConnectType type;
    private final String sessionToken;
    private final JSONObject content;

    private int statusCode;
    private String result;
    private byte[] data;
    private NCMBException exception;

    /**
     * @param url full request URL
     * @param type HTTP method
     * @param sessionToken the logged-in user's session, or null
     * @param content JSON body for POST and PUT, or null
     */
    CommonConnection(String url, CommonConstant.ConnectType type, String sessionToken, JSONObject content) {
        this.url = url;
        this.type = type;
        this.sessionToken = sessionToken;
        this.content = content;
    }

    /**
     * Runs the request on the calling thread. A 2xx answer is the result; with a cache key it is
     * also stored in the cache. Any other status, or a failure to connect, sets the exception
     * (code and message from the error body when it has them).
     */
    void connect(String cacheKey) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(type.name());
            connection.setRequestProperty("X-Application-Key", String.valueOf(NCMB.applicationKey));
            if (sessionToken != null) {
                connection.setRequestProperty("X-Session-Token", sessionToken);
            }
            if (content != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(content.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            statusCode = connection.getResponseCode();
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            data = readAll(in);
            result = new String(data, StandardCharsets.UTF_8);
            if (statusCode / 100 == 2) {
                if (cacheKey != null) {
                    NCMB.saveToKeyValueCache(cacheKey, result);
                }
            } else {
                String code = "E" + statusCode;
                String message = result;
                try {
                    JSONObject error = new JSONObject(result);
                    code = error.optString("code", code);
                    message = error.optString("error", message);
                } catch (JSONException e) {
                    // the body is not JSON: keep the status and the text
                }
                exception = new NCMBException(code, message);
            }
        } catch (IOException e) {
            NCMB.logD(TAG, "connection failed: " + url + " " + e);
            exception = new NCMBException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    int getStatusCode() {
        return statusCode;
    }

    String getResult() {
        return result;
    }

    byte[] getData() {
        return data;
    }

    NCMBException getException() {
        return exception;
    }
}
