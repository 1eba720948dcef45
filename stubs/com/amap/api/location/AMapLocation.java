// Stand-in for the AMap (Gaode) location SDK (com.amap.api:location). The real client gets its
// fixes and addresses from AMap's server, which needs a key and cannot be reached under
// Robolectric, so this keeps only the members the app calls, with the real names and signatures.
package com.amap.api.location;

import android.location.Location;

/** A fix with its address; error code 0 means success. */
public class AMapLocation extends Location {

    String _address   = "";
    int    _errorCode = 0;

    public AMapLocation(Location location) {
        super(location);
    }

    public String getAddress() {
        return _address;
    }

    public int getErrorCode() {
        return _errorCode;
    }
}
