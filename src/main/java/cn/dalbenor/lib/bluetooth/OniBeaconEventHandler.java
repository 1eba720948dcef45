package cn.dalbenor.lib.bluetooth;

/**
 * iBeacon callbacks, raised on the main thread. Register with BT.listenBeaconEvent.
 */
public interface OniBeaconEventHandler {
    /**
     * Raised for every advert of a beacon that passes the beacon filters.
     */
    void onBeaconScanned(String mac, iBeacon beacon);

    /**
     * Raised once when a beacon has not been scanned for the tag timeout.
     */
    void onBeaconNotScanned(String mac);
}
