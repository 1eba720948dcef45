/*
 * Covers iBeacon handling from raw adverts to events. Records from advert pass through BT to the
 * beacon handler, with major/minor and UUID filters, registration apart from tags and loss
 * reports. Further tests call the parser, the filter matcher and the UUID formatting helpers
 * directly.
 */
package cn.dalbenor.lib.bluetooth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {
    /**
     * The UUID spelled out by advert's bytes 9 to 24, where byte i is i * 0x11.
     */
    static final String U = "00112233-4455-6677-8899-aabbccddeeff";

    /**
     * Builds a 30-byte record: a three-byte flags field, then a manufacturer-specific field of
     * type 0xFF and length 26 (type byte, two-byte company id, the two bytes 0x02 0x15, 16-byte
     * UUID, major, minor and tx power).
     */
    static byte[] advert(int major, int minor) {
        byte[] r = new byte[30];
        System.arraycopy(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, r, 0, 9);
        for (int i = 0; i < 16; i++)
            r[9 + i] = (byte) (i * 0x11);
        // Major and minor go in big-endian order, high byte first.
        r[25] = (byte) (major >> 8); r[26] = (byte) major;
        r[27] = (byte) (minor >> 8); r[28] = (byte) minor;
        r[29] = -59;
        return r;
    }

    /** An iBeacon advert reaches the beacon handler through BT, filtered ones do not, loss is reported. */
    @Test
    public void beaconEventsThroughBt() throws Exception {
        BleHost.reset();
        BleHost.begin(RuntimeEnvironment.getApplication());
        final List<String> ev = new ArrayList<>();
        BT.listenBeaconEvent(new OniBeaconEventHandler() {
            public void onBeaconScanned(String mac, iBeacon b) { ev.add(mac + " " + b._uuid + " " + b._major + " " + b._minor + " " + b.getAverageRssi()); }
            public void onBeaconNotScanned(String mac) { ev.add("lost " + mac); }
        }, true);
        // Only _majorMin is set, so the advert with major 299 is dropped and the one with 300
        // passes.
        iBeaconFilter f = new iBeaconFilter();
        f._majorMin = 300;
        BT.addScanFilter_beaconFilter(f);
        BleHost.advertise("BE:00:00:00:00:01", "B1", -55, advert(299, 1));
        BleHost.advertise("BE:00:00:00:00:02", "B2", -55, advert(300, 2));
        // A beacon advert does not register a tag for its MAC.
        assertNull(BT.getTag("BE:00:00:00:00:02"));
        // With a 100 ms timeout, a 1.3 s wait is long enough for the loss report to be posted;
        // idle delivers it.
        BT.setTagBeaconNotScannedTimeoutTimeLength(100);
        Thread.sleep(1300);
        BleHost.idle();
        assertEquals(Arrays.asList("BE:00:00:00:00:02 " + U + " 300 2 -75", "lost BE:00:00:00:00:02"), ev);
    }

    /** A UUID-less filter after a UUID filter is added and both apply; a detector advert is tracked under its device's MAC. */
    @Test
    public void uuidlessFilterAndDetectorAdvert() {
        BleHost.reset();
        BleHost.begin(RuntimeEnvironment.getApplication());
        final List<String> ev = new ArrayList<>();
        BT.listenBeaconEvent(new OniBeaconEventHandler() {
            public void onBeaconScanned(String mac, iBeacon b) { ev.add(mac + " " + b._name + " " + b._major); }
            public void onBeaconNotScanned(String mac) { }
        }, true);
        iBeaconFilter byUuid = new iBeaconFilter();
        byUuid._uuid = U;
        iBeaconFilter byMajor = new iBeaconFilter();
        byMajor._majorMin = 100; byMajor._majorMax = 200;
        BT.addScanFilter_beaconFilter(byUuid);
        // Both filters are kept and a beacon has to satisfy each one: major 250 fails byMajor even
        // though its UUID matches byUuid.
        BT.addScanFilter_beaconFilter(byMajor);
        BleHost.advertise("BE:00:00:00:00:01", "B1", -55, advert(150, 1));
        BleHost.advertise("BE:00:00:00:00:02", "B2", -55, advert(250, 1));
        BT.clearBeaconScanFilter();
        // A zeroed 30-byte record with four marker bytes at offset 2 is expected to reach the
        // handler under its device's MAC and name, with major 0.
        byte[] detector = new byte[30];
        System.arraycopy(new byte[]{0x2d, 0x24, (byte) 0xbf, 0x16}, 0, detector, 2, 4);
        BleHost.advertise("DE:00:00:00:00:01", "D1", -55, detector);
        assertEquals(Arrays.asList("BE:00:00:00:00:01 B1 150", "DE:00:00:00:00:01 D1 0"), ev);
    }

    /** Parsing: uuid 8-4-4-4-12, big-endian major/minor, tx; short or other adverts give null. */
    @Test
    public void parseAdverts() {
        // 0x0102 gives 258 and 0xFFFE gives 65534, so both fields are read unsigned.
        iBeacon b = IBeaconParser.parseIBeacon(null, -60, advert(0x0102, 0xFFFE));
        assertEquals(U, b._uuid);
        assertEquals(258, b._major);
        assertEquals(65534, b._minor);
        assertEquals(-59, b._txPower);
        assertEquals(-60, b._rssiNew);
        // One byte short of 30 gives null, as does a 30-byte record without the iBeacon layout.
        assertNull(IBeaconParser.parseIBeacon(null, -60, Arrays.copyOf(advert(1, 1), 29)));
        assertNull(IBeaconParser.parseIBeacon(null, -60, Arrays.copyOf(BleHost.tagAdvert("T1"), 30)));
    }

    /** Filter by UUID in any format and inclusive major/minor ranges, -1 disables; UUID formats. */
    @Test
    public void filtersAndUuids() {
        iBeacon b = IBeaconParser.parseIBeacon(null, -60, advert(10, 20));
        iBeaconFilter f = new iBeaconFilter();
        // An empty filter matches any beacon but not null.
        assertTrue(f.match(b));
        assertFalse(f.match(null));
        // A UUID without dashes and in upper case still matches; ranges of 10 to 10 and 20 to 20
        // are inclusive.
        f._uuid = "00112233445566778899AABBCCDDEEFF";
        f._majorMin = 10; f._majorMax = 10; f._minorMin = 20; f._minorMax = 20;
        assertTrue(f.match(b));
        f._minorMax = 19;
        assertFalse(f.match(b));
        // -1 turns the minor bound off, but major 10 is below the new minimum of 11.
        f._minorMax = -1; f._majorMin = 11;
        assertFalse(f.match(b));
        // A UUID that differs only in its last digit does not match.
        f._majorMin = -1; f._uuid = "00112233-4455-6677-8899-aabbccddeef0";
        assertFalse(f.match(b));

        // formatShort drops spaces, dots, commas and dashes and lowers the case; a string with too
        // few digits gives null.
        assertEquals("00112233445566778899aabbccddeeff", UUIDHelper.formatShort(" 00112233.4455,6677-8899-AABBCCDDEEFF"));
        assertNull(UUIDHelper.formatShort("0011"));
        assertEquals("00112233-4455-6677-8899-aabbccddeeff", UUIDHelper.formatNormal(U.toUpperCase()));
        assertTrue(UUIDHelper.isValidUUID(U));
        // Thirty-three hex digits are not a valid UUID; equalUUID compares across formats and is
        // false for null or short input.
        assertFalse(UUIDHelper.isValidUUID(U + "0"));
        assertTrue(UUIDHelper.equalUUID(U, "00112233445566778899AABBCCDDEEFF"));
        assertFalse(UUIDHelper.equalUUID(U, null));
        assertFalse(UUIDHelper.equalUUID(U, "0011"));
    }
}
