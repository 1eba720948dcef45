package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the Bluetooth tests begin behind BleManager's expiry check. begin does what
 * initialize would have done after the check (takes the host's Bluetooth manager and adapter,
 * starts the send scheduler); the other calls hand the host's adverts and GATT events to it.
 */
public class BleHost {
    /** Drops the manager and queue left by an earlier test. */
    public static void reset() {
        // Static state outlives a test, and the interval is set back because tests change it.
        BT._bt = null;
        SendQueue.instance = null;
        SendScheduler.intervalMs = 300;
    }

    /** BT.init as the app calls it, unless a library entry already did, then the host's part. */
    public static BleManager begin(Context context) {
        // BT.init stops at the expiry check, so the adapter and scheduler are filled in below.
        if (BT._bt == null)
            BT.init(context, true, 5000);
        BleManager m = BT._bt;
        m.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        m.bluetoothAdapter = m.bluetoothManager.getAdapter();
        // Every call to begin starts another scheduler.
        new SendScheduler().start();
        return m;
    }

    public static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BT._bt.bluetoothAdapter.getRemoteDevice(mac);
        // The name is set on the shadow so the scan callback reads it. The same MAC yields the
        // same device object.
        shadowOf(device).setName(name);
        return device;
    }

    /** One advert as the scanner hands it on, then the posted events run. */
    public static void advertise(String mac, String name, int rssi, byte[] record) {
        BT._bt.leScanCallback.onLeScan(device(mac, name), rssi, record);
        // Runs the events the manager posted to the main looper, so the caller sees them at once.
        idle();
    }

    /** A plain tag advert: flags and the complete local name. */
    public static byte[] tagAdvert(String name) {
        // For "T1" this gives 2, 0x01, 0x06, then 3, 0x09, 'T', '1'. The length byte counts the
        // type byte plus the name.
        byte[] n = name.getBytes();
        byte[] r = new byte[5 + n.length];
        r[0] = 2; r[1] = 0x01; r[2] = 0x06;
        r[3] = (byte) (n.length + 1); r[4] = 0x09;
        System.arraycopy(n, 0, r, 5, n.length);
        return r;
    }

    /** The GATT link of the tag comes up (STATE_CONNECTED) or goes down. */
    public static BluetoothGatt link(String mac, boolean up) {
        Tag tag = BT.getTag(mac);
        // Reusing the manager's own GATT lets the callback see the object it opened. Otherwise one
        // is opened with the manager's callback.
        BluetoothGatt gatt = tag != null && tag._gatt != null ? tag._gatt
                : device(mac, "").connectGatt(BT._bt.context, true, BT._bt.gattCallback);
        BT._bt.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                up ? BluetoothGatt.STATE_CONNECTED : BluetoothGatt.STATE_DISCONNECTED);
        idle();
        return gatt;
    }

    /** Data from the tag, as a notification of its TX characteristic delivers it. */
    public static void receive(String mac, String text) {
        BT._bt.notifyTagData(mac, text.getBytes());
        idle();
    }

    /** The texts queued for the tag, oldest first. */
    public static List<String> queued(String mac) {
        List<String> ret = new ArrayList<>();
        // Items for other MACs are skipped, and queue order is kept.
        for (QueuedPacket p : SendQueue.getInstance().items)
            if (p.address.equals(mac))
                ret.add(new String(p.data));
        return ret;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
