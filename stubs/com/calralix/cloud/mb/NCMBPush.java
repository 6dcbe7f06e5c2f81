/*
 * Stand-in for the backend SDK's NCMBPush (com.calralix.cloud.mb): the REST URL of the service's
 * push notifications and the names of the push intent's action and extras. Written from the
 * callers in this project.
 */
package com.calralix.cloud.mb;

/**
 * プッシュ通知。
 */
public class NCMBPush {
    /** The action of the intent a push arrives with. */
    public static final String ACTION_RECEIVE = "com.calralix.cloud.mb.push.RECEIVE";
    /** The push's own JSON payload (text). */
    public static final String EXTRA_DATA = "NCMB.Data";
    /** The push's objectId at the service, used to count its opening. */
    public static final String EXTRA_PUSH_ID = "NCMB.PushId";
    public static final String EXTRA_TITLE = "NCMB.Title";
    public static final String EXTRA_MESSAGE = "NCMB.Message";

    String getBaseUrl() {
        return NCMB.baseUrl + "/push";
    }
}
