// Stand-in for the Google Maps Android SDK (com.google.android.gms:play-services-maps). The real
// map is drawn by the Google Play services app, which cannot run under Robolectric, so this keeps
// only the members the app calls, with the real names and signatures.
package com.google.android.gms.maps;

public final class UiSettings {

    public boolean compassEnabled           = true;
    public boolean zoomControlsEnabled      = true;
    public boolean myLocationButtonEnabled  = true;
    public boolean indoorLevelPickerEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        indoorLevelPickerEnabled = enabled;
    }
}
