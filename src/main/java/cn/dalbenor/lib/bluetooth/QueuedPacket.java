/*
 * Holds one queued send: the target address and bytes, plus a flag.
 */
package cn.dalbenor.lib.bluetooth;

class QueuedPacket {
    public String address;
    public byte[] data;
    public boolean sent;
}
