/*
 * Stand-in for the backend SDK's NCMBUser (com.calralix.cloud.mb): the user URL and the current
 * session. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

/**
 * 会員。
 */
public class NCMBUser {
    /** The logged-in user's session token; null while no user is logged in. */
    static String currentSessionToken = null;

    /** ログイン中のセッショントークンを返します（未ログインならnull）。 */
    public static String getCurrentSessionToken() {
        return currentSessionToken;
    }

    /** @param type 0: the users collection (the only kind used) */
    String getBaseUrl(int type) {
        return NCMB.baseUrl + "/users";
    }
}
