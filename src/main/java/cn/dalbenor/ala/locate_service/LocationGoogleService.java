/*
 * Obtains location fixes and hands each non-null one to a new LocationTask built from the context
 * and the fix. The constructor calls getInstance. On first use, getInstance fetches the system
 * LocationManager, calls getLocation to register _locationListener and read the last known fix,
 * records that listener for later removal, and dispatches the fix. stopLocate unregisters the
 * recorded listener and clears the static manager, so the next instance constructed goes through
 * the same setup again.
 */
package cn.dalbenor.ala.locate_service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Requests location updates from the network or GPS provider and hands each fix to LocationTask.
 * The manager and the listener registered with it are static, so every instance shares them.
 */
public class LocationGoogleService {

    /**
     * This context is used to look up the location service and is passed on to every LocationTask.
     */
    public Context mContext;

    public LocationGoogleService(Context context) {
        mContext = context;
        _locationMgr = getInstance(mContext);

    }

    /**
     * While the static manager remains set, new instances reuse it and register no listener of
     * their own. After this call, the next constructor performs a full registration again.
     */
    public void stopLocate()
    {
        if(_locationMgr != null)
        {
            _locationMgr.removeUpdates(_registeredListener);
            _locationMgr = null;
        }
    }

    /**
     * Provider enable and disable events re-send that provider's last known fix. A null fix is
     * dropped by getAddressFromLocation.
     */
    LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            getAddressFromLocation(location, mContext);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            getAddressFromLocation(_locationMgr.getLastKnownLocation(provider), mContext);
        }

        @Override
        public void onProviderDisabled(String provider) {
            getAddressFromLocation(_locationMgr.getLastKnownLocation(provider), mContext);
        }
    };

    static LocationManager _locationMgr;
    static LocationListener _registeredListener;

    /**
     * The manager, the initial fix and the recorded listener are all set up only when the static
     * manager is null.
     */
    LocationManager getInstance(Context context)
    {
        if(_locationMgr == null)
        {
            _locationMgr = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // 立即请求一次位置
            Location location = getLocation();
            _registeredListener = _locationListener;
            getAddressFromLocation(location, context);
        }

        return _locationMgr;
    }

    /**
     * The network provider is preferred: GPS is registered only when the network provider is
     * disabled. For example, with both providers enabled only network updates are requested, at
     * 2000 ms or 8 m intervals. The result is null when neither provider is enabled, when the
     * chosen provider has no last known fix, or when an exception such as a missing-permission
     * SecurityException is caught.
     */
    public Location getLocation() {

        Location location = null;
        try {
            // 得到location服务
            _locationMgr = (LocationManager)mContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            // 判断GPS和NetWork可用性
            boolean isGPSEnabled = _locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = _locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGPSEnabled && !isNetworkEnabled) {
                // 没有可用的服务
            } else {

                // Set to true only when the network provider is off, which is what lets the GPS
                // branch run.
                boolean forceUsingGPS = false;

                if (isNetworkEnabled) {

                    // 如果有可用提供者，请求位置对他们进行更新
                    _locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 8.0F, _locationListener);

                    Log.d("DalbenorLog", "Network Enabled");
                    if (_locationMgr != null) {
                        location = _locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                } else {
                    forceUsingGPS = true;
                }

                if (isGPSEnabled && forceUsingGPS) {

                    _locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 8.0F, _locationListener);

                    Log.d("DalbenorLog", "GPS Enabled");

                    if (_locationMgr != null) {
                        location = _locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }


                }


            }
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }

        return location;
    }

    /**
     * execute receives three empty strings as its task parameters.
     */
    public void getAddressFromLocation(final Location location, final Context context) {

        if (location != null) {
            new LocationTask(context, location).execute(new String[]{"", "", ""});
        }
    }
}
