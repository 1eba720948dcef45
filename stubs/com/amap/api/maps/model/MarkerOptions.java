// Stand-in for the AMap (Gaode) 3D map SDK (com.amap.api:3dmap). The real map is a native
// renderer that cannot run under Robolectric, so this keeps only the members the app calls, with
// the real names and signatures.
package com.amap.api.maps.model;

public final class MarkerOptions {

    LatLng           _position;
    String           _title;
    String           _snippet;
    BitmapDescriptor _icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        _position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    public BitmapDescriptor getIcon() {
        return _icon;
    }
}
