/*
 * Stand-in for the backend SDK's CommonConnectionTask (com.calralix.cloud.mb): runs a
 * CommonConnection in the background and gives its answer to a callback on the UI thread.
 * Written from the callers in this project.
 */
package com.calralix.cloud.mb;

import android.os.AsyncTask;

class CommonConnectionTask extends AsyncTask<Void, Void, Void> {
    private final CommonConnection connection;
    private final CommonConnectionCallback callback;
    private final String cacheKey;

    /**
     * @param cacheKey key the answer is cached under, or null for no caching
     */
    CommonConnectionTask(CommonConnection connection, CommonConnectionCallback callback, String cacheKey) {
        this.connection = connection;
        this.callback = callback;
        this.cacheKey = cacheKey;
    }

    @Override
    protected Void doInBackground(Void... params) {
        connection.connect(cacheKey);
        return null;
    }

    /** Not called for a cancelled task, so a cancelled query never calls back. */
    @Override
    protected void onPostExecute(Void unused) {
        callback.done(connection.getStatusCode(), connection.getResult(), connection.getData(),
                connection.getException(), this);
    }
}
