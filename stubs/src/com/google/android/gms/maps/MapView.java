/*
 * Stand-in for com.google.android.gms.maps.MapView (Google Play services maps), whose real map
 * needs Google Play services that these machines lack. In place of map tiles it shows plain text:
 * the camera position, then one row per marker (title, snippet, position); clicking a row goes
 * to the map's OnMarkerClickListener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap(this);
    private final LinearLayout mRows;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        update();
    }

    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * Shows the map's current camera position and markers.
     */
    void update() {
        mRows.removeAllViews();
        TextView camera = new TextView(getContext());
        camera.setText(String.format(Locale.US, "Map %s zoom %.0f", format(mMap.mCameraTarget), mMap.mCameraZoom));
        mRows.addView(camera);
        for (final Marker marker : mMap.mMarkers) {
            TextView row = new TextView(getContext());
            StringBuilder text = new StringBuilder();
            if (marker.getTitle() != null) {
                text.append(marker.getTitle()).append(' ');
            }
            if (marker.getSnippet() != null) {
                text.append(marker.getSnippet()).append(' ');
            }
            text.append(format(marker.getPosition()));
            row.setText(text);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMap.mOnMarkerClickListener != null) {
                        mMap.mOnMarkerClickListener.onMarkerClick(marker);
                    }
                }
            });
            mRows.addView(row);
        }
    }

    private static String format(LatLng latLng) {
        return String.format(Locale.US, "%.6f,%.6f", latLng.latitude, latLng.longitude);
    }
}
