package cn.dalbenor.lib.bluetooth;

/**
 * A tag seen by the scanner (isScanned true, tag set) or lost from it (isScanned false, tag null).
 */
public class TagScanEvent {
    public boolean isScanned;
    public String tagMac;
    public Tag tag;
}
