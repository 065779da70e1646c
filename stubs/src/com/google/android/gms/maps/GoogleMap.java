/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps), whose real map
 * needs Google Play services that these machines lack. It keeps the markers and the camera
 * position in memory and has its MapView show them; a click on a marker there goes to the
 * OnMarkerClickListener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /**
     * Receives clicks on markers.
     */
    public interface OnMarkerClickListener {
        /**
         * @return true if the click was consumed.
         */
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mMapView;
    final List<Marker> mMarkers = new ArrayList<Marker>();
    LatLng mCameraTarget = new LatLng(0, 0);
    float mCameraZoom = 2;
    OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
        mCameraZoom = update.mZoom;
        mMapView.update();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mMapView.update();
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        mMapView.update();
    }
}
