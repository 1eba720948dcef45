package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;

import cn.dalbenor.lib.ConvertEx;

import java.util.Arrays;

/**
 * One Eddystone beacon. A single advert carries one frame (UID, URL or TLM), so fields of the
 * other frames stay null or -255 until EddystoneScanner merges frames of the same MAC.
 */
public class Eddystone {
    /**
     * URL scheme prefixes, indexed by the scheme byte of a URL frame.
     */
    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * Expansions of the URL codes 0x00 to 0x0D.
     */
    private static final String[] URL_CODES = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    public String _mac;
    public int _rssiNew = -255;
    public int _rssiOld = -255;
    /**
     * URL scheme, e.g. "https://", and the full URL including it.
     */
    public String _urlType;
    public String _url;
    /**
     * UID namespace (10 bytes) and instance (6 bytes) as lowercase hex.
     */
    public String _uidNamespace;
    public String _uidInstance;
    /**
     * Ranging power of a UID or URL frame (RSSI measured at 0 m); -255 when absent.
     */
    public int _appMeasuredRssi = -255;
    /**
     * Temperature from a TLM frame in degrees Celsius; -255 when absent.
     */
    public float _temperatureOfIC = -255.0F;

    long _miliSecTimeOfLatestScaned = System.currentTimeMillis();

    Eddystone(String mac) {
        _mac = mac;
    }

    /**
     * Keeps the previous value in _rssiOld. The scan time is left as it is.
     */
    void updateRssi(int rssi) {
        _rssiOld = _rssiNew;
        _rssiNew = rssi;
    }

    /**
     * Finds the service data of UUID 0xFEAA in the advert and parses its UID, URL or TLM frame;
     * returns null for any other advert or frame.
     */
    static Eddystone fromScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int i = 0;
        // Each AD structure is a length byte, a type byte and length-1 data bytes.
        while (i < scanRecord.length) {
            int len = scanRecord[i] & 0xff;
            // A zero length ends the record's used part. The last data byte sits at i + len, so it
            // must be below the record length.
            if (len == 0 || i + len >= scanRecord.length) {
                break;
            }
            // Type 0x16 is 16-bit UUID service data; the UUID is little-endian, so 0xFEAA arrives
            // as aa fe. len >= 4 keeps at least one frame byte after it.
            if (len >= 4 && (scanRecord[i + 1] & 0xff) == 0x16
                    && (scanRecord[i + 2] & 0xff) == 0xaa && (scanRecord[i + 3] & 0xff) == 0xfe) {
                // A null device gives a null _mac.
                Eddystone e = new Eddystone(device != null ? device.getAddress() : null);
                e._rssiNew = rssi;
                // The end index is exclusive: len 23 at i = 3 gives frame bytes 7 to 26. Only the
                // first 0xFEAA structure is read; a bad frame returns null.
                return e.parseFrame(Arrays.copyOfRange(scanRecord, i + 4, i + len + 1)) ? e : null;
            }
            i += len + 1;
        }
        return null;
    }

    /**
     * frame starts with the frame type byte.
     */
    private boolean parseFrame(byte[] frame) {
        // An empty frame gets type -1, which matches no frame.
        int type = frame.length > 0 ? frame[0] & 0xff : -1;
        if (type == 0x00 && frame.length >= 18) {
            // UID: ranging power, 10-byte namespace, 6-byte instance.
            _appMeasuredRssi = frame[1];
            _uidNamespace = ConvertEx.bytesToHexString(Arrays.copyOfRange(frame, 2, 12));
            _uidInstance = ConvertEx.bytesToHexString(Arrays.copyOfRange(frame, 12, 18));
            return true;
        }
        // A scheme byte above 3 rejects the whole frame.
        if (type == 0x10 && frame.length >= 3 && (frame[2] & 0xff) < URL_SCHEMES.length) {
            // URL: ranging power, scheme byte, then the encoded URL.
            _appMeasuredRssi = frame[1];
            _urlType = URL_SCHEMES[frame[2] & 0xff];
            StringBuilder url = new StringBuilder(_urlType);
            for (int i = 3; i < frame.length; i++) {
                int c = frame[i] & 0xff;
                if (c < URL_CODES.length) {
                    url.append(URL_CODES[c]);
                } else {
                    // Other bytes become the char with the same code.
                    url.append((char) c);
                }
            }
            _url = url.toString();
            return true;
        }
        if (type == 0x20 && frame.length >= 6 && frame[1] == 0x00) {
            // TLM version 0: battery mV (bytes 2-3, unused here), then temperature in signed 8.8
            // fixed point; 0x8000 means the beacon has no sensor.
            int raw = (short) (((frame[4] & 0xff) << 8) | (frame[5] & 0xff));
            if (raw != Short.MIN_VALUE) {
                _temperatureOfIC = raw / 256.0F;
            }
            // A TLM frame without a sensor is still accepted, and _temperatureOfIC stays -255.
            return true;
        }
        return false;
    }
}
