/*
 * Polls the shared SendQueue on the main looper and sends at most one packet per tick, so sends to
 * tags are spaced at least intervalMs apart.
 */
package cn.dalbenor.lib.bluetooth;

import android.os.Handler;
import android.os.Looper;

class SendScheduler {

    Handler handler = new Handler(Looper.getMainLooper());
    static long intervalMs = 300;
    /**
     * Clamps the value to 250 through 10000 ms, so 100 becomes 250. The new value takes effect at
     * the next reschedule.
     */
    public static void setIntervalMs(long intervalMs) {

        if (intervalMs < 250) {
            intervalMs = 250;
        }
        else if (intervalMs > 10000) {
            intervalMs = 10000;
        }

        SendScheduler.intervalMs = intervalMs;
    }

    /**
     * Each run reposts itself, so a single start call keeps polling for as long as the main looper
     * runs.
     */
    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            sendNext();

            // poll again
            handler.postDelayed(pollTask, intervalMs);
        }
    };

    public void start() {
        handler.postDelayed(pollTask, intervalMs);
    }

    void sendNext() {
        QueuedPacket item = SendQueue.getInstance().nextItem();
        // If the tag is not connected or the send fails, the cursor stays put and the same packet
        // is tried again on the next tick.
        if (item != null && BT.isTagConnected(item.address)) {
            if (BT.sendBytesToTag(item.address, item.data)) {
                SendQueue.getInstance().advance(1);
            }
        }
    }
}
