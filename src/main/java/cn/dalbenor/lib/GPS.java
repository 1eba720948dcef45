package cn.dalbenor.lib;

import android.location.Location;

/**
 * Keeps the phone's latest location fix (WGS-84) and gives it converted to GCJ-02, the offset
 * coordinates that maps of China use.
 */
public class GPS {

    /**
     * Shared by all callers; only the latest fix is kept.
     */
    static Location _location = null;

    // Krasovsky 1940 ellipsoid, as the public WGS-84 to GCJ-02 formula uses.
    static final double A  = 6378245.0;
    static final double EE = 0.00669342162296594323;

    public static void updateLocation(Location location) {
        _location = location;
    }

    /**
     * The latest fix with GCJ-02 coordinates, or null before any fix. Points outside China are
     * returned unchanged.
     */
    public static Location GetLocationGcj02() {
        if (_location == null)
            return null;

        // A copy, so the stored fix keeps its WGS-84 values.
        Location loc = new Location(_location);
        double lat = _location.getLatitude();
        double lng = _location.getLongitude();
        // A coarse box around China; no offset is applied outside it.
        if (outOfChina(lat, lng))
            return loc;

        // Both offsets are computed from the point's distance to 105 E, 35 N.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Turns the offsets into degrees using the ellipsoid's radii of curvature at this
        // latitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);

        loc.setLatitude(lat + dLat);
        loc.setLongitude(lng + dLng);
        return loc;
    }

    static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
