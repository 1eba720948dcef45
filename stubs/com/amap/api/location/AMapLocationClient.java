// Stand-in for the AMap (Gaode) location SDK (com.amap.api:location). The real client gets its
// fixes and addresses from AMap's server, which needs a key and cannot be reached under
// Robolectric, so this keeps only the members the app calls, with the real names and signatures.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Takes its fixes from the system LocationManager (the GPS and network providers that are
 * enabled, plus the newest last known fix at start), fills the address with Geocoder and calls the
 * listener on the main thread.
 */
public class AMapLocationClient {

    Context              _context;
    AMapLocationListener _listener;
    LocationManager      _locationMgr;
    Handler              _handler = new Handler(Looper.getMainLooper());

    public AMapLocationClient(Context context) {
        _context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        _listener = listener;
    }

    public void startLocation() {
        if (_locationMgr != null)
            return;

        _locationMgr = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

        Location last = null;
        String[] providers = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
        for (String provider : providers) {
            if (!_locationMgr.isProviderEnabled(provider))
                continue;
            // Every fix is passed on; the real client's interval option is not kept.
            _locationMgr.requestLocationUpdates(provider, 0L, 0F, _systemListener, Looper.getMainLooper());
            Location loc = _locationMgr.getLastKnownLocation(provider);
            if (loc != null && (last == null || loc.getTime() > last.getTime()))
                last = loc;
        }

        if (last != null) {
            final Location fix = last;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(fix);
                }
            });
        }
    }

    public void stopLocation() {
        if (_locationMgr != null) {
            _locationMgr.removeUpdates(_systemListener);
            _locationMgr = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        _listener = null;
    }

    LocationListener _systemListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    void deliver(Location fix) {
        // A fix that arrives after stopLocation is dropped.
        if (_locationMgr == null || _listener == null)
            return;

        // The error code is never set, so every fix reports 0. The real client gives nonzero codes
        // when locating fails.
        AMapLocation location = new AMapLocation(fix);
        try {
            List<Address> addresses = new Geocoder(_context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String addr = "";
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0)
                        addr += " ";
                    addr += address.getAddressLine(i);
                }
                location._address = addr;
            }
        } catch (Exception e) {
        }

        _listener.onLocationChanged(location);
    }
}
