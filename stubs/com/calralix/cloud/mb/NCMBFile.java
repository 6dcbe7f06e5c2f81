/*
 * Stand-in for the backend SDK's NCMBFile (com.calralix.cloud.mb): the REST URL of the service's
 * files. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

public class NCMBFile {
    String getBaseUrl() {
        return NCMB.baseUrl + "/files";
    }
}
