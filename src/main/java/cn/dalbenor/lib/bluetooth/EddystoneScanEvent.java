package cn.dalbenor.lib.bluetooth;

/**
 * An Eddystone heard by the scanner; _eddystone is the beacon with all frames of its MAC merged.
 */
public class EddystoneScanEvent {
    public boolean _isScanned;
    public String _mac;
    public Eddystone _eddystone;
}
