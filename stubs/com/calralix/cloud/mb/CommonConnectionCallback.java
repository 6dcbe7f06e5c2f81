/*
 * Stand-in for the backend SDK's CommonConnectionCallback (com.calralix.cloud.mb): the answer of
 * a background request, given on the UI thread. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

abstract class CommonConnectionCallback {
    /**
     * @param statusCode HTTP status, 0 when no answer came
     * @param result the answer as text (also the error body)
     * @param data the answer's bytes
     * @param e the error, or null on a 2xx answer
     * @param task the task that ran the request
     */
    abstract void done(int statusCode, String result, byte[] data, NCMBException e, CommonConnectionTask task);
}
