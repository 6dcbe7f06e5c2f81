/*
 * Stand-in for the backend SDK's CommonConstant (com.calralix.cloud.mb): the HTTP methods a
 * connection uses. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

class CommonConstant {
    enum ConnectType {
        GET, POST, PUT
    }
}
