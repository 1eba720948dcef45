/*
 * Manages one BLE device from discovery to commands, on top of the static BT layer. initModule
 * sets up BT, limits scanning to one advertised name and registers this object as the tag event
 * handler; initModule must run first. startRegisterDevice scans until a tag's average RSSI meets
 * the threshold, stores its MAC, stops scanning and tells listeners. startWork then asks BT to
 * keep that MAC connected, and the command methods queue byte packets to it only while it is
 * connected. Incoming BT events become OnASWSDKEventHandler callbacks; _status only decides
 * whether scan events count as registration.
 */
package cn.dalbenor.lib.asw_sdk;

import android.content.Context;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;

public class ASW_SDK implements OnTagEventHandler {
    /**
     * Minimum average RSSI, in dBm, a scanned tag needs to be registered; at the default -50 a tag
     * averaging -45 qualifies and one at -60 does not.
     */
    int _registerDeviceRssiThrehold = -50;
    /**
     * Null until a registration scan succeeds, and set back to null by startRegisterDevice; while
     * null, startWork returns false, every command returns false and onTagData ignores all data.
     */
    String _registerDeviceMac = null;
    SdkStatus _status = SdkStatus.None;

    /**
     * Listeners are notified in the order they were added; listenModuleEvent keeps each instance
     * at most once.
     */
    ArrayList<OnASWSDKEventHandler> _ASWSDKEventHandlers = new ArrayList<OnASWSDKEventHandler>();

    public void initModule(Context context){
        // BT.init only acts on its first call, so later calls reuse the existing manager with its
        // first settings; it must run before the other BT calls here because they use the shared
        // manager.
        BT.init(context, true ,4000);
        // Only tags advertising exactly this name are scanned, so registration can only pick such
        // a tag.
        BT.addScanFilter_tagNameEqual("ASnore-W");
        BT.listenTagEvent(this, true);
        _status = SdkStatus.None;
    }

    public void set_registerDeviceRssiThrehold(int rssiThrehold){
        _registerDeviceRssiThrehold = rssiThrehold;
    }

    public int get_registerDeviceRssiThrehold(){
        return _registerDeviceRssiThrehold;
    }

    public void listenModuleEvent(OnASWSDKEventHandler handler, boolean listen){
        if (handler != null) {
            if (listen) {
                for (OnASWSDKEventHandler item : _ASWSDKEventHandlers) {
                    // Identity check, so the same instance is never added twice.
                    if (item == handler)
                        return;
                }

                _ASWSDKEventHandlers.add(handler);

            } else {

                // Removing a handler that is not in the list has no effect.
                _ASWSDKEventHandlers.remove(handler);
            }
        }
    }

    /**
     * Stops work with and clears any earlier registration, so startWork returns false until a new
     * device is found.
     */
    public void startRegisterDevice(){
        stopWork();
        _registerDeviceMac = null;
        // Scans in 1000 ms windows with no pause until onTagScanStatusChanged finds a tag that is
        // strong enough.
        BT.setNeedScan_withInterval(true, 1000, 0);
        // onTagScanStatusChanged accepts a tag only while the status is Registering.
        _status = SdkStatus.Registering;
    }

    public void stopRegisterDevice(){
        // Called by the app to cancel, and by onTagScanStatusChanged once a device is found;
        // either way, later scan events are ignored because the status leaves Registering.
        BT.setNeedScan_withInterval(false, 1000, 0);
        _status = SdkStatus.None;
    }

    public boolean startWork(){
        boolean ret =true;
        // With nothing registered this returns false without calling BT; otherwise it only asks BT
        // to keep connecting, and the connection itself is reported later through
        // onTagConnectStatusChanged.
        if (_registerDeviceMac == null){
            ret = false;
        }else {
            BT.setNeedConnect(_registerDeviceMac, true);
            _status = SdkStatus.Working;
        }
        return ret;
    }

    public void stopWork(){
        if (_registerDeviceMac != null) {
            // The status resets to None even when nothing was registered.
            BT.setNeedConnect(_registerDeviceMac, false);
        }
        _status = SdkStatus.None;
    }

    /**
     * Queues a six-byte packet only while connected; true means the packet was queued, not that it
     * was delivered.
     */
    public boolean startVibrate(int N1, int N2, int N3){

        boolean ret = false;
        if (isDeviceConnected()) {

            byte[] buffer = new byte[6];
            // Each value is written big-endian as two bytes, so 0 to 65535 fit; for example N1 =
            // 300 gives bytes 1 and 44.
            buffer[0] = (byte) (N1 / 256);
            buffer[1] = (byte) (N1 % 256);
            buffer[2] = (byte) (N2 / 256);
            buffer[3] = (byte) (N2 % 256);
            buffer[4] = (byte) (N3 / 256);
            buffer[5] = (byte) (N3 % 256);

            BT.appendDataToSend(_registerDeviceMac, buffer);
            ret = true;
        }

        return ret;
    }

    public boolean stopVibrate(){
        boolean ret = false;
        if (!isDeviceConnected()) {

            ret = false;
        }else {
            ret = true;
            // Same six-byte layout as startVibrate, with all three values zero.
            byte[] buffer = new byte[6];
            buffer[0] = 0;
            buffer[1] = 0;
            buffer[2] = 0;
            buffer[3] = 0;
            buffer[4] = 0;
            buffer[5] = 0;

            BT.appendDataToSend(_registerDeviceMac, buffer);
        }

        return ret;
    }

    public boolean turnOffDeivce(){
        boolean ret = false;

        if (isDeviceConnected()) {

            // A single zero byte; onTagData handles an incoming "O" by turning off auto-connect.
            byte[] buffer = new byte[1];
            buffer[0] = 0;

            BT.appendDataToSend(_registerDeviceMac,buffer);
            ret = true;
        }

        return ret;
    }

    public boolean getDeviceFirmwareVersion(){
        boolean ret = false;
        if (!isDeviceConnected()) {
            ret = false;

        }else {
            // ASCII "Ver=?"; onTagData passes any incoming text starting with "Ver=" on to
            // listeners.
            byte[] buffer = new byte[]{'V', 'e', 'r', '=', '?'};
            BT.appendDataToSend(_registerDeviceMac, buffer);
            ret = true;
        }

        return ret;
    }

    public boolean isDeviceConnected(){
        boolean ret = false;
        // False when nothing is registered or BT has no Tag for the MAC; otherwise true only for
        // the Connected status.
        if (_registerDeviceMac != null) {
            Tag tag = BT.getTag(_registerDeviceMac);
            if (tag != null){
                ret = tag.getConnectStatus() == TagConnectStatus.Connected;
            }
        }

        return ret;
    }

    /**
     * 监听BLE扫描状态改变的事件
     *
     */
    @Override
    public void onTagScanStatusChanged(TagScanEvent e) {
        if (_status == SdkStatus.Registering) {
            // The first scanned tag whose recent average RSSI meets the threshold wins;
            // stopRegisterDevice runs before listeners are notified, so later scan events are
            // ignored.
            if (e.isScanned && e.tag.getRssiAverageNew() >= _registerDeviceRssiThrehold){
                _registerDeviceMac = e.tagMac;
                stopRegisterDevice();

                for (OnASWSDKEventHandler handler : _ASWSDKEventHandlers) {
                    handler.onDeviceRegistered(_registerDeviceMac);
                }
            }
        }
    }

    /**
     * 监听BLE连接状态改变事件
     *
     */
    @Override
    public void onTagConnectStatusChanged(String mac, TagConnectStatus oldValue, TagConnectStatus newValue) {
        for (OnASWSDKEventHandler handler : _ASWSDKEventHandlers) {
            // Only Connected and Disconnected are forwarded, each labelled with the registered MAC
            // rather than the event's mac.
            if(newValue == TagConnectStatus.Connected){
                handler.onDeviceConnected(_registerDeviceMac);
            }else if (newValue == TagConnectStatus.Disconnected){
                handler.onDeviceDisconnected(_registerDeviceMac);
            }
        }
    }

    /**
     * 监听BLE接收数据事件
     *
     */
    @Override
    public void onTagData(String mac, byte[] value, String strValue) {

        // equalsIgnoreCase with a null argument returns false, so data is ignored until a device
        // is registered; the MAC comparison ignores case.
        if (mac.equalsIgnoreCase(_registerDeviceMac)) {
            // These are exact matches, so "V" does not catch a "Ver=" reply.
            if (strValue.equals("V")){
                for (OnASWSDKEventHandler handler : _ASWSDKEventHandlers) {
                    handler.onDeviceVibrating(_registerDeviceMac);
                }

            }else if(strValue.equals("O")){
                // Auto-connect is turned off before listeners are notified.
                BT.setNeedConnect(_registerDeviceMac, false);
                for (OnASWSDKEventHandler handler : _ASWSDKEventHandlers) {
                    handler.onDeviceTurningOff(_registerDeviceMac);
                }
            }else if(strValue.startsWith("Ver=")){
                // Takes the text after the four-character prefix, so "Ver=1.2" yields "1.2".
                String version = strValue.substring(4);
                for (OnASWSDKEventHandler handler : _ASWSDKEventHandlers) {
                    handler.onDeviceFirmwareVersion(_registerDeviceMac, version);
                }
            }
        }
    }

    /**
     * 监听向BLE发送数据事件
     *
     */
    @Override
    public void onDataSentToTag(String mac, byte[] value, String strValue) {

    }

    /**
     * 监听BLE的RSSI改变事件
     *
     */
    @Override
    public void onTagRssiChanged(String mac, int oldValue, int newValue) {
        // Forwards each new average RSSI, labelled with the registered MAC.
        for (OnASWSDKEventHandler handler : _ASWSDKEventHandlers) {
            handler.onDeviceRssiChanged(_registerDeviceMac, newValue);
        }
    }
}
