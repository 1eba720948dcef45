// Stand-in for the Google Maps Android SDK (com.google.android.gms:play-services-maps). The real
// map is drawn by the Google Play services app, which cannot run under Robolectric, so this keeps
// only the members the app calls, with the real names and signatures.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers added to it (clear empties them) and the last camera update; there is no
 * renderer, so the map counts as loaded at once.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** The options of every marker added since the last clear, in order. */
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    /** The last camera update moved to, or null. */
    public CameraUpdate camera = null;
    public int mapType = MAP_TYPE_NORMAL;

    final UiSettings _uiSettings = new UiSettings();

    GoogleMap() {
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public final Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker();
    }

    public final void clear() {
        markers.clear();
    }

    public final void moveCamera(CameraUpdate update) {
        // Taken at any time. The real map throws IllegalStateException for a bounds update before
        // layout.
        camera = update;
    }

    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null)
            callback.onMapLoaded();
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final UiSettings getUiSettings() {
        return _uiSettings;
    }
}
