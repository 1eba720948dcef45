/*
 * Exercises the Bluetooth layer through BleHost, which gives the manager from BT.init the host
 * adapter and send scheduler and feeds it adverts, GATT state changes and notifications by hand.
 * Tests that need a working manager call begin, which resets static state first so no tags or
 * queued packets carry over from another test. Tag events reach rec, which writes them into ev as
 * text so whole sequences can be asserted in order. The tests cover the stop at the expiry check,
 * scan filters, the loss timeout, connection with service discovery, the send queue and the RSSI
 * and distance maths.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BtTest {
    static final String A = "AA:00:00:00:00:01", B = "AA:00:00:00:00:02", C = "AA:00:00:00:00:03";
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<String> ev = new ArrayList<>();
    /**
     * Sent-data events are not recorded, so expected sequences hold only scan, link, data and RSSI
     * lines.
     */
    final OnTagEventHandler rec = new OnTagEventHandler() {
        public void onTagScanStatusChanged(TagScanEvent e) { ev.add((e.isScanned ? "scan " : "lost ") + e.tagMac + " " + (e.tag != null)); }
        public void onTagConnectStatusChanged(String m, TagConnectStatus o, TagConnectStatus n) { ev.add(m + " " + o + ">" + n); }
        public void onDataSentToTag(String m, byte[] v, String s) { }
        public void onTagData(String m, byte[] v, String s) { ev.add(m + " data " + s + " " + v.length); }
        public void onTagRssiChanged(String m, int o, int n) { ev.add(m + " rssi " + o + ">" + n); }
    };

    /**
     * Order matters: reset, then build the manager, then register rec on it; every test here
     * except initStopsAtExpiry and distanceBarsAndRssi starts this way.
     */
    BleManager begin() {
        BleHost.reset();
        BleManager m = BleHost.begin(ctx);
        BT.listenTagEvent(rec, true);
        return m;
    }

    static void scan(String mac, String name, int rssi) {
        BleHost.advertise(mac, name, rssi, BleHost.tagAdvert(name));
    }

    /** The expiry check leaves BT.init's manager without adapter, GATT server or RSSI polling. */
    @Test
    public void initStopsAtExpiry() {
        // BT.init without BleHost.begin stops at the expiry check, so the manager stays bare and a
        // second initialize call is refused.
        BleHost.reset();
        BT.init(ctx, true, 5000);
        assertNotNull(BT._bt);
        assertNull(BT._bt.bluetoothAdapter);
        assertNull(BT._bt.gattServer);
        assertNull(BT._bt.rssiTimer);
        assertFalse(BT._bt.initialize(ctx, true));
    }

    /** Scan on/off, name whitelist and blacklist, RSSI floor, tag registry and scan events. */
    @Test
    public void scanAndFilters() {
        BleManager m = begin();
        ShadowBluetoothAdapter sa = shadowOf(m.bluetoothAdapter);
        // Starting a scan registers leScanCallback with the adapter; stopping it removes the
        // callback again.
        BT.setNeedScan_withInterval(true, 1000, 0);
        assertTrue(sa.getLeScanCallbacks().contains(m.leScanCallback));
        BT.setNeedScan_withInterval(false, 1000, 0);
        assertTrue(sa.getLeScanCallbacks().isEmpty());

        // With a name whitelist set, only the T1 advert creates a tag for A.
        BT.addScanFilter_tagNameEqual("T1");
        scan(A, "T2", -60);
        assertNull(BT.getTag(A));
        scan(A, "T1", -60);
        assertNotNull(BT.getTag(A));
        // With the whitelist gone, C is dropped by the blacklist and B at -71 by the -70 floor; B
        // at exactly -70 passes, so the floor is inclusive.
        BT.removeScanFilter_tagNameEqual("T1");
        m.nameBlacklist.add("T3");
        scan(C, "T3", -60);
        BT.setScanFilter_rssi(-70);
        scan(B, "T2", -71);
        assertNull(BT.getTag(B));
        assertNull(BT.getTag(C));
        scan(B, "T2", -70);
        assertSame(BT.getTag(B)._device, BleHost.device(B, "T2"));
        // A first sighting raises an RSSI change from -255, the value a tag reports before any
        // reading, then the scan event carrying the tag.
        assertEquals(Arrays.asList("AA:00:00:00:00:01 rssi -255>-60", "scan AA:00:00:00:00:01 true",
                "AA:00:00:00:00:02 rssi -255>-70", "scan AA:00:00:00:00:02 true"), ev);
    }

    /** A tag unseen for timeoutMs is reported lost by the 3 s check; a connected one is not. */
    @Test
    public void lostAfterTimeout() throws Exception {
        begin();
        // With a 100 ms timeout, both tags are overdue by the time the periodic check runs.
        BT.setTagBeaconNotScannedTimeoutTimeLength(100);
        scan(A, "T1", -60);
        scan(B, "T1", -60);
        BleHost.link(B, true);
        ev.clear();
        // Sleeping past one 3 s period lets the check run on its own timer; idle then delivers the
        // events it posted to the main looper.
        Thread.sleep(3300);
        BleHost.idle();
        assertTrue(ev.contains("lost " + A + " false"));
        assertFalse(ev.toString().contains("lost " + B));
    }

    /** Connect wish, retry throttle, link up with discovery and notifications, data, RSSI, disconnect. */
    @Test
    public void connectNotifyAndData() {
        BleManager m = begin();
        // A one-minute connect interval lets only A's attempt go out, so B, seen later, stays
        // Disconnected without a GATT.
        BT.setConnectActionTimeInterval_ms(60000);
        BT.setNeedConnect(A, true);
        BT.setNeedConnect(B, true);
        scan(A, "T1", -60);
        Tag a = BT.getTag(A);
        assertEquals(TagConnectStatus.Connecting, a.getConnectStatus());
        BluetoothGatt gatt = a._gatt;
        // The tag's GATT is opened with the manager's shared callback, so BleHost.link can drive
        // it through that callback.
        assertSame(m.gattCallback, shadowOf(gatt).getGattCallback());
        scan(B, "T1", -60);
        assertEquals(TagConnectStatus.Disconnected, BT.getTagConnectStatus(B));
        assertNull(BT.getTag(B)._gatt);

        // Discovery after link-up needs a service holding the TX characteristic and its
        // descriptor; without them notifications could not be enabled.
        BluetoothGattService svc = new BluetoothGattService(BleUuids.getServiceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleUuids.getTxCharUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(BleUuids.getCharUuid(), BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(svc);
        ev.clear();
        BleHost.link(A, true);
        assertTrue(BT.isTagConnected(A));
        // Link-up is expected to end with the notification-enable value written to that
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        BleHost.receive(A, "Hi");
        // Reads -70, -80 and -90 follow the scan's -60, and each event shows the average of the
        // last three readings: -60 and -70 give -65, -60, -70 and -80 give -70, and -70, -80 and
        // -90 give -80.
        for (int r = -70; r >= -90; r -= 10) {
            m.gattCallback.onReadRemoteRssi(gatt, r, 0);
            BleHost.idle();
        }
        // -80 is the middle of the last three readings -70, -80 and -90.
        assertEquals(-80, a.calculateRssi_middleValue());
        // Dropping the connect wish is expected to pass through Disconnecting to Disconnected,
        // close the GATT and clear the tag's reference.
        BT.setNeedConnect(A, false);
        BleHost.idle();
        assertEquals(Arrays.asList(A + " Connecting>Connected", A + " data Hi 2", A + " rssi -60>-65",
                A + " rssi -65>-70", A + " rssi -70>-80", A + " Connected>Disconnecting",
                A + " Disconnecting>Disconnected"), ev);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(a._gatt);
        assertFalse(a._needConnect);
    }

    /** Send queue per MAC in order, cleared after all sent; scheduler interval bounds. */
    @Test
    public void sendQueueAndInterval() throws Exception {
        begin();
        // Items are appended as x1, a1, x2; queued filters by address, so B's list keeps its own
        // order without A's item.
        BT.appendDataToSend(B, "x1");
        BT.appendDataToSend(A, "a1");
        BT.appendDataToSend(B, new byte[]{'x', '2'});
        BleHost.idle();
        assertEquals(Arrays.asList("x1", "x2"), BleHost.queued(B));
        SendQueue q = SendQueue.getInstance();
        assertEquals("x1", new String(q.nextItem().data));
        // The results match a cursor moving by the given count: 2 from x1 skips a1 and lands on
        // x2, 1 more passes the end, after which the list is emptied.
        q.advance(2);
        assertEquals("x2", new String(q.nextItem().data));
        q.advance(1);
        assertNull(q.nextItem());
        assertTrue(q.items.isEmpty());
        // The sending interval is clamped to the range 250 to 10000 ms.
        BT.setSendingInterval(100);
        assertEquals(250, SendScheduler.intervalMs);
        BT.setSendingInterval(20000);
        assertEquals(10000, SendScheduler.intervalMs);
    }

    /** Distance and signal bars; RSSI average of the last 3 and upper middle. */
    @Test
    public void distanceBarsAndRssi() {
        // At -49 the distance is 1.0 and the signal shows 5 bars; -92 gives 3 and -120 none.
        assertEquals(1.0, BT.calculateDistance(-49), 1e-9);
        assertEquals(5, BT.calculateSignalGrid(-49));
        assertEquals(3, BT.calculateSignalGrid(-92));
        assertEquals(0, BT.calculateSignalGrid(-120));
        // A new tag has no readings and reports -255; after -60 and -70 the middle value is the
        // higher reading and the average -65.
        Tag t = new Tag(A);
        assertEquals(-255, t.calculateRssi_middleValue());
        t.updateRssi_raiseEventIfChanged(-60);
        t.updateRssi_raiseEventIfChanged(-70);
        assertEquals(-60, t.calculateRssi_middleValue());
        assertEquals(-65, t.getRssiAverageNew());
    }
}
