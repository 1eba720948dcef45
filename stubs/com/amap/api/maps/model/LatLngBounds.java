// Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api:3dmap). The real map is a native
// renderer that cannot run under Robolectric, so this keeps only the members the app calls, with
// the real names and signatures.
package com.amap.api.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {

        double _south = Double.POSITIVE_INFINITY;
        double _north = Double.NEGATIVE_INFINITY;
        double _west  = Double.NaN;
        double _east  = Double.NaN;

        public Builder() {
        }

        // Plain min/max; the real builder also handles bounds across the 180th meridian.
        public Builder include(LatLng point) {
            _south = Math.min(_south, point.latitude);
            _north = Math.max(_north, point.latitude);
            if (Double.isNaN(_west)) {
                _west = point.longitude;
                _east = point.longitude;
            } else {
                _west = Math.min(_west, point.longitude);
                _east = Math.max(_east, point.longitude);
            }
            return this;
        }

        /** Throws IllegalStateException when no point was included. */
        public LatLngBounds build() {
            if (Double.isNaN(_west))
                throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(_south, _west), new LatLng(_north, _east));
        }
    }
}
