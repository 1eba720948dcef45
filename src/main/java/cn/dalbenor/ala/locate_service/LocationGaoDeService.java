/*
 * The constructor starts locating right away. Each good fix writes the MainService fields that
 * Activity_gaoDeMap reads, then broadcasts so it redraws. stopLocation ends the client, and
 * calling it again does nothing.
 */
package cn.dalbenor.ala.locate_service;

import android.content.Context;
import android.content.Intent;

import cn.dalbenor.ala.MainService;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

/**
 * Runs the Gaode (AMap) location client; each good fix becomes the phone's position and address,
 * and RECIRE_LOCATION is sent.
 */
public class LocationGaoDeService {

    Context            _context;
    AMapLocationClient _locationClient;

    public LocationGaoDeService(Context context) {
        // Keeps the application context, not a passed-in activity, for the client and for
        // broadcasts.
        _context = context.getApplicationContext();

        _locationClient = new AMapLocationClient(_context);
        // The listener is set before startLocation so the first fix is handled.
        _locationClient.setLocationListener(_locationListener);
        _locationClient.startLocation();
    }

    public void stopLocation() {
        if (_locationClient != null) {
            _locationClient.stopLocation();
            _locationClient.onDestroy();
            // Cleared so that a later stopLocation call skips the block.
            _locationClient = null;
        }
    }

    AMapLocationListener _locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Error code 0 means the fix is good.
            if (location == null || location.getErrorCode() != 0)
                return;

            // LocationTask writes the same fields, so whichever fix arrives last wins.
            MainService._phoneLatNow = location.getLatitude();
            MainService._phoneLngNow = location.getLongitude();
            MainService._phoneAddrNow = location.getAddress();

            // Sent after the fields are set, so receivers read the new position.
            _context.sendBroadcast(new Intent("RECIRE_LOCATION"));
        }
    };
}
