// Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api:3dmap). The real map is a native
// renderer that cannot run under Robolectric, so this keeps only the members the app calls, with
// the real names and signatures.
package com.amap.api.maps.model;

/** What addMarker returns; the app does not use it. */
public final class Marker {

    public Marker() {
    }
}
