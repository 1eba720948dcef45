// Stand-in for the Google Maps Android SDK (com.google.android.gms:play-services-maps). The real
// map is drawn by the Google Play services app, which cannot run under Robolectric, so this keeps
// only the members the app calls, with the real names and signatures.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * Works before any map exists. The real factory throws until Maps is initialized.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
