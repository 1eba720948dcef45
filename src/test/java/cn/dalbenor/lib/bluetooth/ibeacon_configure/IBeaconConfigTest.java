/*
 * Tests the iBeacon configuration model: iBeaconConfigParam turns one set of values into flagged
 * byte packets, iBeaconConfigParamList expands a setting's major and minor ranges into a list
 * walked by a cursor, and iBeaconConfigParamSetting stores its fields in the app cache. pkt builds
 * the expected packet as the flag's ASCII bytes followed by the given values, each cut to a byte.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class IBeaconConfigTest {
    static byte[] pkt(String flag, int... b) {
        byte[] f = flag.getBytes();
        byte[] r = new byte[f.length + b.length];
        System.arraycopy(f, 0, r, 0, f.length);
        for (int i = 0; i < b.length; i++)
            r[f.length + i] = (byte) b[i];
        return r;
    }

    /** Each packet is its flag and its slice of the 32-byte block, sent in the fixed order. */
    @Test
    public void packets() {
        iBeaconConfigParam p = new iBeaconConfigParam();
        p._uuid = "00112233-4455-6677-8899-AABBCCDDEEFF";
        p._major = 1000;
        p._minor = 258;
        p._txPower = -12;
        p._interval = 300;
        p._useLed = false;
        p._tagName = "ABCDEFGHI";
        // The 16 UUID bytes are split between two packets of eight, in order.
        assertArrayEquals(pkt("UUID1+", 0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77), p.getBytes_UUID1());
        assertArrayEquals(pkt("UUID2+", 0x88, 0x99, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF), p.getBytes_UUID2());
        // 1000 is sent as 3, 232 (3 * 256 + 232) and 258 as 1, 2.
        assertArrayEquals(pkt("MAJORMINOR+", 3, 232, 1, 2), p.getBytes_MajorMinor());
        // Tx power goes as a sign byte then the magnitude: -12 gives 1, 12 and 5 gives 0, 5.
        assertArrayEquals(pkt("TXPOWER+", 1, 12), p.getBytes_TxPower());
        // An interval of 300 is big-endian 1, 44.
        assertArrayEquals(pkt("INTERVAL+", 1, 44), p.getBytes_Interval());
        // useLed false with the buzzer at its default gives 0x80; later, useLed true with
        // useBuzzer false gives 0x40.
        assertArrayEquals(pkt("MISCBITS+", 0x80), p.getBytes_MiscBits());
        // The name field is seven bytes: ABCDEFGHI is cut to ABCDEFG and AB is padded with zeros.
        assertArrayEquals(pkt("NAME+", 'A', 'B', 'C', 'D', 'E', 'F', 'G'), p.getBytes_Name());
        List<byte[]> all = p.getBytesDataListToSend();
        // getBytesDataListToSend always sends the name first and the tx power last.
        String[] order = {"NAME+", "UUID1+", "UUID2+", "MAJORMINOR+", "INTERVAL+", "MISCBITS+", "TXPOWER+"};
        assertEquals(order.length, all.size());
        for (int i = 0; i < order.length; i++)
            assertTrue(new String(all.get(i)).startsWith(order[i]));
        p._txPower = 5;
        p._useLed = true;
        p._useBuzzer = false;
        p._tagName = "AB";
        assertArrayEquals(pkt("TXPOWER+", 0, 5), p.getBytes_TxPower());
        assertArrayEquals(pkt("MISCBITS+", 0x40), p.getBytes_MiscBits());
        assertArrayEquals(pkt("NAME+", 'A', 'B', 0, 0, 0, 0, 0), p.getBytes_Name());
    }

    /** The list expands major-outer, minor-inner; the cursor stops at both ends; min > max gives none. */
    @Test
    public void listCursor() {
        iBeaconConfigParamSetting s = new iBeaconConfigParamSetting();
        // Majors 1 to 2 and minors 5 to 6 expand to four params; at the start the cursor cannot
        // move back.
        s._majorMin = 1; s._majorMax = 2; s._minorMin = 5; s._minorMax = 6;
        s._tagName = "N";
        iBeaconConfigParamList l = new iBeaconConfigParamList();
        l.update(s);
        assertFalse(l.moveCursorToPrev());
        StringBuilder sb = new StringBuilder();
        do {
            iBeaconConfigParam p = l.getCurrentParam();
            sb.append(p._major).append(p._minor).append(p._tagName).append(' ');
        } while (l.moveCursorToNext());
        // Major is the outer loop and minor the inner, and the name is copied into each param.
        assertEquals("15N 16N 25N 26N ", sb.toString());
        // At the end there is no next, and stepping back lands on major 2, minor 5.
        assertFalse(l.haveNext());
        assertTrue(l.moveCursorToPrev());
        assertEquals(2, l.getCurrentParam()._major);
        assertEquals(5, l.getCurrentParam()._minor);
        // minorMin 7 above minorMax 6 leaves the list empty, so even after a cursor reset there is
        // no current param.
        s._minorMin = 7;
        l.update(s);
        l.resetCursor();
        assertNull(l.getCurrentParam());
        assertFalse(l.haveNext());
    }

    /** The setting cache saves and loads every field; absent keys give the defaults. */
    @Test
    public void settingCache() {
        Context ctx = RuntimeEnvironment.getApplication();
        iBeaconConfigParamSetting d = new iBeaconConfigParamSetting();
        d._majorMax = 9;
        d._useBuzzer = false;
        // Loading with nothing saved overwrites the fields set just before with the defaults, so
        // loadFromCache sets every field, not only the saved ones.
        d.loadFromCache(ctx);
        assertEquals(0, d._majorMax);
        assertTrue(d._useBuzzer);
        assertEquals("E2C56DB5DFFB48D2B060D0F5A71096E0", d._uuid);
        iBeaconConfigParamSetting s = new iBeaconConfigParamSetting();
        s._tagName = "T"; s._uuid = "U"; s._majorMin = 1; s._majorMax = 2; s._minorMin = 3; s._minorMax = 4;
        s._txPower = -5; s._interval = 600; s._useBuzzer = false; s._useLed = false;
        s.saveToCache(ctx);
        // A round trip through the cache keeps every field, the booleans and the negative tx power
        // included.
        d.loadFromCache(ctx);
        assertEquals("T U 1 2 3 4 -5 600 false false", d._tagName + " " + d._uuid + " " + d._majorMin + " " + d._majorMax
                + " " + d._minorMin + " " + d._minorMax + " " + d._txPower + " " + d._interval + " " + d._useBuzzer + " " + d._useLed);
    }
}
