/*
 * Checks that the temperature-sensor SDK turns advert service data into a reading and reports a
 * sensor it no longer scans. Adverts go through the simulated BleHost, and scan events are also
 * fed straight into the SDK's listener. Each callback is kept as a string, and the list is
 * compared once at the end.
 */
package cn.dalbenor.lib.temperature_sensor;

import cn.dalbenor.lib.bluetooth.BleHost;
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
public class TemperatureTest {
    static final String S = "5E:00:00:00:00:01", T = "5E:00:00:00:00:02";

    /** Name "TS", then service data of the given length: uuid 0x181A and the reading bytes. */
    static byte[] advert(int len) {
        // Copies the first 8 + len bytes of a 21-byte template and writes len into it as a length
        // byte. So len 13 gives the whole template, 12 drops its last byte, and any len above 13
        // makes arraycopy throw.
        byte[] r = new byte[8 + len];
        System.arraycopy(new byte[]{2, 1, 6, 3, 9, 'T', 'S', (byte) len, 0x16, 0x1A, 0x18,
                0x0F, (byte) 0xFF, (byte) 0xFF, 0x01, (byte) 0x86, (byte) 0xA0, 0x0F, (byte) 0xFF, 0x6A, 90}, 0, r, 0, 8 + len);
        return r;
    }

    /** Service data decoded into a reading on an RSSI change, short data ignored, lost-sensor event. */
    @Test
    public void sensorData() {
        BleHost.reset();
        // The listener is static, so it is cleared first and a fresh one comes from
        // registerHandler.
        TemperatureSensorSDK._listener = null;
        BleHost.begin(RuntimeEnvironment.getApplication());
        final List<String> ev = new ArrayList<>();
        TemperatureSensorSDK.registerHandler(new OnTemperatureSensorEventHandler() {
            public void onSensorData(TemperatureSensorData d) {
                ev.add(d.mac + " " + d.name + " " + d.temperature + " " + d.pressure + " " + d.altitude + " " + d.battery + " " + d.rssi);
            }
            public void onSensorNotScannedAnymore(String mac) { ev.add("lost " + mac); }
        }, true);
        BleHost.advertise(S, "TS", -60, advert(13));
        // This is one byte short of the 13-byte data, so T yields no reading, and neither does its
        // plain tag advert at -70.
        BleHost.advertise(T, "TS", -60, advert(12));
        BleHost.advertise(T, "TS", -70, BleHost.tagAdvert("TS"));
        TagScanEvent e = new TagScanEvent();
        e.tagMac = T;
        e.isScanned = true;
        // Called directly on the listener: the scanned event adds nothing, and only the
        // not-scanned one gives a lost entry.
        TemperatureSensorSDK._listener.onTagScanStatusChanged(e);
        e.isScanned = false;
        TemperatureSensorSDK._listener.onTagScanStatusChanged(e);
        // S gives the single reading at its advert RSSI of -60, and T appears only as lost.
        assertEquals(Arrays.asList(S + " TS -0.01 1000.0 -1.5 90 -60", "lost " + T), ev);
    }
}
