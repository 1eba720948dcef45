package cn.dalbenor.lib.bluetooth;

/**
 * Eddystone callbacks, raised on the main thread. Register with BT.listenEddystoneEvent.
 */
public interface OnEddystoneEventHandler {
    /**
     * Raised each time a UID, URL or TLM frame of a beacon is scanned.
     */
    void onEddystoneScanStatusChanged(EddystoneScanEvent e);
}
