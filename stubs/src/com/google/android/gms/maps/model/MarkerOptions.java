/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services maps), whose
 * real map needs Google Play services that these machines lack: the position, title and snippet of
 * a marker to add to the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    String mSnippet;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }
}
