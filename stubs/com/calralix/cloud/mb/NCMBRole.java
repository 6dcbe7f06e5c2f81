/*
 * Stand-in for the backend SDK's NCMBRole (com.calralix.cloud.mb): the REST URL of the service's
 * roles. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

public class NCMBRole {
    String getBaseUrl() {
        return NCMB.baseUrl + "/roles";
    }
}
