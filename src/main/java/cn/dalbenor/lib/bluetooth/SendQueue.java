/*
 * Holds one shared list of packets and a cursor to the next unsent one. SendScheduler peeks with
 * nextItem and calls advance only after a send succeeds, so a failed packet is retried.
 */
package cn.dalbenor.lib.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class SendQueue {
    static SendQueue instance;
    public volatile ArrayList<QueuedPacket> items = new ArrayList<>();
    private volatile int index = 0;

    public static SendQueue getInstance() {
        if (instance == null) {
            instance = new SendQueue();
        }
        return instance;
    }

    public void enqueue(String mac, byte[] data) {
        QueuedPacket item = new QueuedPacket();
        item.address = mac;
        item.data = data;
        item.sent = false;
        items.add(item);
    }

    public void enqueueText(String mac, String text) {
        // If encoding fails, an empty packet is still queued for that MAC.
        byte[] data = new byte[0];
        try {
            data = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        enqueue(mac, data);
    }

    public void advance(int step) {
        index += step;
    }

    /**
     * Peeks without removing. Example: with three items all sent, index 3 equals size 3, so the
     * list is cleared, index is reset and null is returned for this tick.
     */
    public QueuedPacket nextItem() {

        QueuedPacket result = null;
        if (items.size() > 0 && index == items.size()) {

            reset();

        }
        else if (index >= 0 && index < items.size()) {
            result = items.get(index);
        }
        return result;
    }

    public void reset() {
        items.clear();
        index = 0;
    }

}
