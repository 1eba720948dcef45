/*
 * Checks Eddystone handling by feeding hand-built adverts through BleHost and collecting the scan
 * events BT raises. UID, URL and TLM frames from one MAC are expected to build up a single beacon
 * object, while the periodic check lowers the RSSI of beacons not heard for a while.
 */
package cn.dalbenor.lib.bluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EddystoneTest {
    static final String E = "ED:00:00:00:00:01", F = "ED:00:00:00:00:02";

    /** Flags, then service data for 0xFEAA holding the frame. */
    static byte[] advert(int... frame) {
        // Seven header bytes come before the frame: a three-byte flags field and the four-byte
        // head of the service-data field.
        byte[] r = new byte[7 + frame.length];
        // Flags are 2, 1, 6; the service-data length counts the type byte 0x16, the two UUID bytes
        // (0xFEAA in little-endian order) and the frame, hence frame.length + 3.
        System.arraycopy(new byte[]{2, 1, 6, (byte) (frame.length + 3), 0x16, (byte) 0xAA, (byte) 0xFE}, 0, r, 0, 7);
        for (int i = 0; i < frame.length; i++)
            r[7 + i] = (byte) frame[i];
        return r;
    }

    static BleManager begin(final List<EddystoneScanEvent> ev) {
        BleHost.reset();
        BleManager m = BleHost.begin(RuntimeEnvironment.getApplication());
        BT.listenEddystoneEvent(new OnEddystoneEventHandler() {
            public void onEddystoneScanStatusChanged(EddystoneScanEvent e) { ev.add(e); }
        }, true);
        return m;
    }

    /** UID, URL and TLM frames of one MAC merge into one beacon; a tag advert stays a tag. */
    @Test
    public void framesMerge() {
        List<EddystoneScanEvent> ev = new ArrayList<>();
        begin(ev);
        // UID frame: type 0, measured power -20, a 10-byte namespace 1 to 10, then a 6-byte
        // instance.
        BleHost.advertise(E, "", -60, advert(0, -20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0xF6));
        BleHost.advertise(E, "", -61, advert(0x10, -21, 0, 'a', 'b', 1, 'x'));
        // TLM frame: the temperature bytes 0xFF, 0x80 read as signed 8.8 fixed point give -128 /
        // 256 = -0.5.
        BleHost.advertise(E, "", -62, advert(0x20, 0, 0x0B, 0xB8, 0xFF, 0x80, 0, 0, 0, 1, 0, 0, 0, 2));
        // Three events in all and a final RSSI of -62 show that this 0x30 frame neither raises an
        // event nor updates the beacon.
        BleHost.advertise(E, "E1", -63, advert(0x30, 0, 0));
        BleHost.advertise(F, "T1", -60, BleHost.tagAdvert("T1"));
        assertEquals(3, ev.size());
        Eddystone e = ev.get(2)._eddystone;
        assertSame(e, ev.get(0)._eddystone);
        assertEquals(E, ev.get(2)._mac);
        assertEquals("0102030405060708090a", e._uidNamespace);
        assertEquals("a1b2c3d4e5f6", e._uidInstance);
        assertEquals("http://www.", e._urlType);
        assertEquals("http://www.ab.org/x", e._url);
        // The URL frame's -21 replaces the UID frame's -20, so the latest frame sets the measured
        // power.
        assertEquals(-21, e._appMeasuredRssi);
        assertEquals(-0.5f, e._temperatureOfIC, 0);
        assertEquals(-62, e._rssiNew);
        // The Eddystone MAC is still registered as a tag as well.
        assertNotNull(BT.getTag(E));
        assertNotNull(BT.getTag(F));
    }

    /** A beacon unheard for 5 s loses 2 dB per 3 s tick; a re-scanned one keeps its RSSI. */
    @Test
    public void unheardBeaconDecays() throws Exception {
        BleManager m = begin(new ArrayList<EddystoneScanEvent>());
        byte[] url = advert(0x10, -20, 3, 'a', 7);
        BleHost.advertise(E, "", -70, url);
        BleHost.advertise(F, "", -70, url);
        Eddystone e = m.eddystoneScanner.registry.getEddystone(E);
        Eddystone f = m.eddystoneScanner.registry.getEddystone(F);
        assertEquals("https://a.com", f._url);
        // Backdating both beacons by 6 s makes them unheard for more than 5 s; only F is then
        // heard again and gets a fresh timestamp.
        e._miliSecTimeOfLatestScaned -= 6000;
        f._miliSecTimeOfLatestScaned -= 6000;
        BleHost.advertise(F, "", -70, url);
        // Sleeping past one 3 s tick allows at least one 2 dB drop for E, from -70 to -72 or
        // lower.
        Thread.sleep(3100);
        assertTrue(e._rssiNew <= -72);
        assertEquals(-70, f._rssiNew);
    }
}
