package cn.dalbenor.ala.locate_service;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.lib.GPS;

import java.util.List;

/**
 * Looks up the address of one location fix in the background, then stores the fix as the phone's
 * position and sends RECIRE_LOCATION. The string arguments are not used.
 */
public class LocationTask extends AsyncTask<String, Void, String> {

    Context  _context;
    Location _location;

    public LocationTask(Context context, Location location) {
        _context = context;
        _location = location;
    }

    @Override
    protected String doInBackground(String... params) {
        String addr = "";
        try {
            // A geocoder lookup, so it runs in the background; at most one result is asked for.
            List<Address> addresses = new Geocoder(_context).getFromLocation(_location.getLatitude(), _location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped and
                // the address stays empty.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0)
                        addr += " ";
                    addr += address.getAddressLine(i);
                }
            }
        } catch (Exception e) {
            // No address: the position is still stored.
        }
        return addr;
    }

    @Override
    protected void onPostExecute(String addr) {
        // Runs on the main thread after the lookup. The position is stored even when addr is
        // empty.
        MainService._phoneLatNow = _location.getLatitude();
        MainService._phoneLngNow = _location.getLongitude();
        MainService._phoneAddrNow = addr;

        // GPS keeps the raw fix; GetLocationGcj02 converts it when asked.
        GPS.updateLocation(_location);

        _context.sendBroadcast(new Intent("RECIRE_LOCATION"));
    }
}
