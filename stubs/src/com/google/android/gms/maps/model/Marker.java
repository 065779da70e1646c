/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps), whose real
 * map needs Google Play services that these machines lack: a marker the stand-in GoogleMap holds
 * in memory.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;

    /**
     * Made by the stand-in GoogleMap.addMarker.
     */
    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
