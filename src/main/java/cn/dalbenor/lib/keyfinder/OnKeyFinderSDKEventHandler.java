package cn.dalbenor.lib.keyfinder;

import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

/**
 * Key finder callbacks, raised on the main thread. Register with KeyFinderSDK.registerHandler.
 */
public interface OnKeyFinderSDKEventHandler {
    /**
     * A tag was scanned (e.isScanned true) or is lost (false).
     */
    void onDeviceScanStatusChanged(TagScanEvent e);

    void onDeviceConnectionStatusChanged(String mac, TagConnectStatus oldStatus, TagConnectStatus newStatus);

    /**
     * The tag's button was pressed (it sent "Alert=True").
     */
    void onDeviceButtonClicked(String mac);

    /**
     * rssiGrid is 0 to 5 bars, from BT.calculateSignalGrid.
     */
    void onDeviceSignalStrengthChanged(String mac, int rssiGrid, int rssi);
}
