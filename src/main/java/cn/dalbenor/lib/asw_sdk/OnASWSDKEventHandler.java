package cn.dalbenor.lib.asw_sdk;

/**
 * ASW_SDK callbacks. Register with ASW_SDK.listenModuleEvent; mac is always the registered
 * device's MAC.
 */
public interface OnASWSDKEventHandler {
    /**
     * A nearby device was registered while startRegisterDevice was in effect.
     */
    void onDeviceRegistered(String mac);

    void onDeviceConnected(String mac);

    void onDeviceDisconnected(String mac);

    /**
     * The device confirmed a vibrate command ("V").
     */
    void onDeviceVibrating(String mac);

    /**
     * The device is powering off ("O"); auto connect has already been turned off.
     */
    void onDeviceTurningOff(String mac);

    /**
     * Reply to getDeviceFirmwareVersion, without the "Ver=" prefix.
     */
    void onDeviceFirmwareVersion(String mac, String version);

    void onDeviceRssiChanged(String mac, int rssi);
}
