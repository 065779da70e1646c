/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps), whose real
 * map needs Google Play services that these machines lack: the camera target and zoom to apply
 * with GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
