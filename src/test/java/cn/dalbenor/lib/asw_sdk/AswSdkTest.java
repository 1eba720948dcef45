/*
 * Drives the ASW SDK over BleHost's simulated Bluetooth host and records each SDK callback as a
 * short text in ev, so that whole event sequences can be compared. The single test takes one
 * device through four stages: registration from scan adverts, starting work, commands once the
 * link is up, and device replies that become events, ending with the turn-off that drops the
 * connection.
 */
package cn.dalbenor.lib.asw_sdk;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AswSdkTest {
    static final String W = "A5:00:00:00:00:01", V = "A5:00:00:00:00:02";
    /**
     * Filled by the anonymous handler below in call order; it is cleared after registration so the
     * second sequence holds only link-time events.
     */
    final List<String> ev = new ArrayList<>();

    static void scan(String mac, String name, int rssi) {
        BleHost.advertise(mac, name, rssi, BleHost.tagAdvert(name));
    }

    /** Register the near device, work on, commands only while connected, device events. */
    @Test
    public void registerWorkAndCommands() {
        // initModule runs before BleHost.begin, so begin finds the manager the SDK created and
        // only adds the host adapter and send scheduler to it instead of making its own.
        BleHost.reset();
        ASW_SDK sdk = new ASW_SDK();
        sdk.initModule(RuntimeEnvironment.getApplication());
        BleHost.begin(RuntimeEnvironment.getApplication());
        sdk.listenModuleEvent(new OnASWSDKEventHandler() {
            public void onDeviceRegistered(String mac) { ev.add("reg " + mac); }
            public void onDeviceConnected(String mac) { ev.add("conn"); }
            public void onDeviceDisconnected(String mac) { ev.add("disc"); }
            public void onDeviceVibrating(String mac) { ev.add("vib"); }
            public void onDeviceTurningOff(String mac) { ev.add("off " + mac); }
            public void onDeviceFirmwareVersion(String mac, String version) { ev.add("ver " + version); }
            public void onDeviceRssiChanged(String mac, int rssi) { ev.add(mac + " " + rssi); }
        }, true);
        // No device is registered yet, so starting work is expected to be refused.
        assertFalse(sdk.startWork());
        sdk.startRegisterDevice();
        scan(V, "ASnore-W", -51);
        scan(W, "Other", -40);
        scan(W, "ASnore-W", -50);
        scan(V, "ASnore-W", -40);
        // Before registration the RSSI events carry a null MAC, and the advert named Other adds
        // nothing; the expected list has W, not V, as the registered device.
        assertEquals(Arrays.asList("null -51", "null -50", "reg " + W, W + " -45"), ev);
        // Commands are refused while no link is up, so nothing is queued for W yet.
        assertFalse(sdk.startVibrate(300, 2, 3));
        assertFalse(sdk.getDeviceFirmwareVersion());
        // Once a device is registered, work starts and the registered tag is marked as wanted for
        // connection.
        assertTrue(sdk.startWork());
        assertTrue(BT.getTag(W)._needConnect);

        ev.clear();
        BleHost.link(W, true);
        assertTrue(sdk.startVibrate(300, 2, 3));
        assertTrue(sdk.stopVibrate());
        assertTrue(sdk.turnOffDeivce());
        assertTrue(sdk.getDeviceFirmwareVersion());
        // The vibrate packet holds three big-endian 16-bit values: 300 becomes bytes 1, 44 (1 *
        // 256 + 44), then 0, 2 and 0, 3; stop is six zero bytes and turn-off a single zero byte.
        assertEquals(Arrays.asList(new String(new byte[]{1, 44, 0, 2, 0, 3}), new String(new byte[6]),
                new String(new byte[1]), "Ver=?"), BleHost.queued(W));
        // V is not the registered device, so only W's V reply becomes the vib event.
        BleHost.receive(V, "V");
        BleHost.receive(W, "V");
        BleHost.receive(W, "Ver=1.2");
        BleHost.receive(W, "O");
        // The O reply is expected to raise off and disc and to clear the connect wish, leaving the
        // SDK disconnected.
        assertFalse(BT.getTag(W)._needConnect);
        assertFalse(sdk.isDeviceConnected());
        assertEquals(Arrays.asList("conn", "vib", "ver 1.2", "off " + W, "disc"), ev);
        // Work can start again, but neither this nor a new registration sets the connect wish
        // back.
        assertTrue(sdk.startWork());
        sdk.startRegisterDevice();
        assertFalse(BT.getTag(W)._needConnect);
    }
}
