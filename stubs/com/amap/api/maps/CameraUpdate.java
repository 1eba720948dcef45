// Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api:3dmap). The real map is a native
// renderer that cannot run under Robolectric, so this keeps only the members the app calls, with
// the real names and signatures.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;

/** Holds the bounds and padding it was made with. */
public final class CameraUpdate {

    public final LatLngBounds bounds;
    public final int          padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
