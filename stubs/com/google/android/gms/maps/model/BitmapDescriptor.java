// Stand-in for the Google Maps Android SDK (com.google.android.gms:play-services-maps). The real
// map is drawn by the Google Play services app, which cannot run under Robolectric, so this keeps
// only the members the app calls, with the real names and signatures.
package com.google.android.gms.maps.model;

/** Holds the drawable id it was made from. */
public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
