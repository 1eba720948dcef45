/*
 * Drives the key-finder SDK through the simulated BLE host in BleHost under Robolectric and
 * records each handler callback as a string in one list. Tag adverts, link changes and incoming
 * text are fed in alongside SDK calls, and the full callback sequence is compared once at the end,
 * so any added or missing callback breaks the test.
 */
package cn.dalbenor.lib.keyfinder;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BleHost;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class KeyFinderTest {
    static final String K = "CF:00:00:00:00:01", L = "CF:00:00:00:00:02";

    /** Scan, connect, button and signal events from tag events; connect wish; alert and sleep queued. */
    @Test
    public void keyFinderEvents() {
        // SDK and host state are static and outlive a single test, so both are cleared here before
        // anything starts.
        BleHost.reset();
        KeyFinderSDK._manager = null;
        KeyFinderSDK.start(RuntimeEnvironment.getApplication());
        BleHost.begin(RuntimeEnvironment.getApplication());
        final List<String> ev = new ArrayList<>();
        KeyFinderSDK.registerHandler(new OnKeyFinderSDKEventHandler() {
            public void onDeviceScanStatusChanged(TagScanEvent e) { ev.add("scan " + e.tagMac); }
            public void onDeviceConnectionStatusChanged(String mac, TagConnectStatus o, TagConnectStatus n) { ev.add(mac + " " + n); }
            public void onDeviceButtonClicked(String mac) { ev.add("button " + mac); }
            public void onDeviceSignalStrengthChanged(String mac, int grid, int rssi) { ev.add(mac + " " + grid + " " + rssi); }
        }, true);
        // Only the JW-ALARM advert becomes a tag; the KEY advert at L leaves no tag, as the next
        // assertion checks.
        BleHost.advertise(L, "KEY", -60, BleHost.tagAdvert("KEY"));
        BleHost.advertise(K, "JW-ALARM", -80, BleHost.tagAdvert("JW-ALARM"));
        assertNull(BT.getTag(L));
        KeyFinderSDK.connectTag(K);
        assertTrue(BT.getTag(K)._needConnect);
        BleHost.link(K, true);
        // The upper-case ALERT=true is expected to give one button event and Alert=False none,
        // which is why the list holds a single button entry.
        BleHost.receive(K, "ALERT=true");
        BleHost.receive(K, "Alert=False");
        KeyFinderSDK.sendAlert(K);
        KeyFinderSDK.sendSleep(K);
        // Outgoing commands are queued per MAC in call order.
        assertEquals(Arrays.asList("Alert=True", "Sleep"), BleHost.queued(K));
        KeyFinderSDK.disconnectTag(K);
        assertFalse(BT.getTag(K)._needConnect);
        BT.setNeedScan_withInterval(false, 0, 0);
        BleHost.idle();
        // The signal entry (grid 4 at RSSI -80) is expected before the scan entry for the same
        // advert.
        assertEquals(Arrays.asList(K + " 4 -80", "scan " + K, K + " Connected", "button " + K,
                K + " Disconnecting", K + " Disconnected"), ev);
    }
}
