/*
 * Stand-in for com.google.android.gms.maps.model.LatLng (Google Play services maps), whose real
 * map needs Google Play services that these machines lack: a latitude/longitude pair in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
