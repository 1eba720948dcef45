// Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api:3dmap). The real map is a native
// renderer that cannot run under Robolectric, so this keeps only the members the app calls, with
// the real names and signatures.
package com.amap.api.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
