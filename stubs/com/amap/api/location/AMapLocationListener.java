// Stand-in for the AMap (Gaode) location SDK (com.amap.api:location). The real client gets its
// fixes and addresses from AMap's server, which needs a key and cannot be reached under
// Robolectric, so this keeps only the members the app calls, with the real names and signatures.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
