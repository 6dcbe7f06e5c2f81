/*
 * Stand-in for the backend SDK's NCMBGeoPoint (com.calralix.cloud.mb): a latitude/longitude pair
 * used in geo conditions. Written from the callers in this project.
 */
package com.calralix.cloud.mb;

/**
 * 位置情報。
 */
public class NCMBGeoPoint {
    private final double latitude;
    private final double longitude;

    public NCMBGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
