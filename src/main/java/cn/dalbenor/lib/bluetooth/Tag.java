/*
 * Holds the state of one BLE tag, keyed by MAC: the GATT handles, the last scan record split into
 * advertising segments, a window of the latest three RSSI readings with old and new averages, and
 * old and new connection status. An RSSI update or status change posts an event to the main looper
 * for each handler BT lists, and only when the value actually changed. reset releases GATT and
 * clears the scan, RSSI and time data; OnDisconnected runs it and then publishes Disconnected.
 * compareTo orders tags by current average RSSI.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.Handler_mainLooper;

import java.util.ArrayList;
import java.util.List;

public class Tag implements Comparable<Tag> {

    /**
     * Size of the RSSI window; the average covers at most this many of the latest readings.
     */
    private static final int RSSI_QUEUE_MAX_SIZE = 3;

    public String _mac = null;
    private byte[] _scannedData = null;
    /**
     * One entry per advertising segment, each starting with its own length byte.
     */
    private ArrayList<ArrayList<Byte>> _sannedData_items = new ArrayList<ArrayList<Byte>>();

    private ArrayList<Integer> _rssiQueue = new ArrayList<>();
    /**
     * -255 means no reading yet; resetRssiCache restores it.
     */
    private int _rssiAverageOld = -255;
    private int _rssiAverageNew = -255;

    private volatile TagConnectStatus _connectStatusNew = TagConnectStatus.Disconnected;
    private volatile TagConnectStatus _connectStatusOld = TagConnectStatus.Disconnected;

    public volatile boolean _needConnect = false;

    /**
     * Milliseconds that getConnectionTimeLength_inSeconds measures from; reset sets it back to 0.
     */
    public long _timeTickWhenConnected = 0;

    long _timeTickWhenUpdateRssi = 0;

    protected BluetoothDevice _device = null;
    protected BluetoothGatt _gatt = null;
    /**
     * Starts at the time the Tag is created.
     */
    protected long _miliSecTimeOfLastScaned = System.currentTimeMillis();

    public Tag(String mac) {
        this._mac = mac;
    }

    public void reset(){

        try {

            if (_gatt != null) {
                // Call disconnect() to stop connection attempts that are in progress.
                // The callback should be used to clean up, BluetoothGatt#close() must be called.
                // 如果已经连接，可以使用disconnect函数断开连接；
                // 如果进行连接，可以使用disconnect函数可以取消连接。

                _gatt.disconnect();
                _gatt.close();
                // Setting it to null after close keeps a second reset from touching the closed
                // handle.
                _gatt = null;
            }

            _device = null;

            _scannedData = null;

            resetRssiCache();

            _timeTickWhenConnected = 0;

            _timeTickWhenUpdateRssi = 0;

        } catch (Exception ex) {
            // An exception from any step is only logged, and the steps after it are skipped.
            Log.d("DalbenorLog", "错误：" + ex.toString());
        }

    }

    public void resetRssiCache() {
        _rssiAverageNew = -255;
        _rssiAverageOld = -255;

        if (_rssiQueue != null)
            _rssiQueue.clear();
    }

    void set_scannedData(byte[] value) {
        // Parsed at once so getServiceData reflects this scan; value must not be null.
        _scannedData = value;
        parseScannedData();
    }

    /**
     * 更新信号队列（信号最多N个）
     */
    public void updateRssi_raiseEventIfChanged(int rssi) {
        _rssiQueue.add(rssi);
        if (_rssiQueue.size() > RSSI_QUEUE_MAX_SIZE)
            _rssiQueue.remove(0);

        _rssiAverageOld = _rssiAverageNew;
        // The old average is shifted before recomputing so the event can carry both; for the
        // window above, -63.3 truncates to -63.
        _rssiAverageNew = calculateRssi_averageValue();

        _timeTickWhenUpdateRssi = System.currentTimeMillis();

        if (_rssiAverageOld != _rssiAverageNew) {
            // Posted only when the average changes; the runnable reads both fields when it runs on
            // the main looper, so an update that happens before then changes what it reports.
            Handler_mainLooper.sharedInstance().post(new Runnable() {

                @Override
                public void run() {
                    List<OnTagEventHandler> handlers = BT.getTagEventHandlers();
                    for (OnTagEventHandler item : handlers) {
                        item.onTagRssiChanged(_mac, _rssiAverageOld, _rssiAverageNew);
                    }
                }
            });
        }
    }

    public long getConnectionTimeLength_inSeconds() {
        long ret = System.currentTimeMillis() - _timeTickWhenConnected;
        // Integer division drops the remainder: 2500 ms gives 2.
        ret = ret / 1000;
        return ret;
    }

    /**
     * 计算平均信号值
     */
    public int calculateRssi_averageValue() {
        float ret = 0;
        for (Integer i : _rssiQueue) {
            ret += i;
        }
        // Never empty when called from updateRssi_raiseEventIfChanged; on an empty window 0f / 0
        // is NaN, which the int cast turns into 0.
        ret /= _rssiQueue.size();

        return (int) ret;
    }

    /**
     * 计算中间信号值
     */
    public int calculateRssi_middleValue() {
        // Insertion-sorts a copy in ascending order and takes index size / 2: -70, -60, -65 sorts
        // to -70, -65, -60 and yields -65; with two values it takes the larger; an empty window
        // gives -255.
        ArrayList<Integer> sorted = new ArrayList<>();
        int middleValue = -255;

        for (int i = 0; i < _rssiQueue.size(); i++) {
            int currentRssi = _rssiQueue.get(i);
            if (sorted.size() != 0) {
                int j = 0;
                for (j = 0; j < sorted.size(); j++) {
                    if (currentRssi <= sorted.get(j)) {
                        sorted.add(j, currentRssi);
                        break;
                    } else if (j == sorted.size() - 1) {
                        sorted.add(currentRssi);
                        break;
                    }
                }
            } else {

                sorted.add(currentRssi);
            }
        }

        if (sorted.size() != 0) {
            int middleIndex = sorted.size() / 2;
            middleValue = sorted.get(middleIndex);
        }
        return middleValue;
    }


    public boolean isScannedNow() {
        // True from the first reading until reset clears the window.
        return _rssiQueue.size() > 0;
    }

    /**
     * 获取上一次的RSSI平均值
     *
     * @return 上一次的RSSI平均值
     */
    public int getRssiAverageOld() {
        return _rssiAverageOld;
    }

    public int getRssiAverageNew() {
        return _rssiAverageNew;
    }

    public void OnDisconnected() {
        // GATT is released and data cleared before Disconnected is published.
        reset();
        updateConnectStatus_raiseEventifChanged(TagConnectStatus.Disconnected);
    }

    public TagConnectStatus updateConnectStatus_raiseEventifChanged(TagConnectStatus newStatus) {
        _connectStatusOld = _connectStatusNew;
        _connectStatusNew = newStatus;

        // Posts only on an actual change, to the main looper, for each handler registered when the
        // runnable runs.
        if (_connectStatusOld != _connectStatusNew) {
            // This transition is kept for the posted event, since later updates move the fields.
            final TagConnectStatus oldStatus = _connectStatusOld;
            Handler_mainLooper.sharedInstance().post(new Runnable() {
                @Override
                public void run() {

                    // 在主线程中为所有已注册的Handler触发连接状态改变事件
                    List<OnTagEventHandler> handlers = BT.getTagEventHandlers();
                    for (OnTagEventHandler item : handlers) {
                        item.onTagConnectStatusChanged(_mac, oldStatus, newStatus);
                    }
                }
            });
        }

        // Returns the status from before this call, which equals newStatus when nothing changed.
        return _connectStatusOld;
    }

    /**
     * 标签的广播名称
     */
    public String getDeviceAdvertisingName() {
        String ret = "";

        if (_device == null)
            ret = "";
        else {
            ret = _device.getName();
            if (ret == null)
                ret = "";
        }
        return ret;
    }

    void parseScannedData() {
        _sannedData_items.clear();

        int i = 0, j = 0;
        // Each segment is a length byte L followed by L more bytes, stored together with its
        // length byte; a zero length byte or the end of the array stops parsing, and a segment cut
        // off by the end is kept as it is.
        while (i < _scannedData.length && _scannedData[i] != 0) {
            ArrayList<Byte> segmentData = new ArrayList<Byte>();
            // Masked so lengths above 127 are read as unsigned.
            int segmentLength = _scannedData[i] & 0xFF;
            j = 0;
            while (j < segmentLength + 1 && i < _scannedData.length) {
                segmentData.add(_scannedData[i]);
                j++;
                i++;
            }
            _sannedData_items.add(segmentData);
        }
    }

    public byte[] getServiceData() {
        ArrayList<Byte> adServiceData_byteList = null;
        for (ArrayList<Byte> item : _sannedData_items) {
            // Index 1 holds the AD type, and 0x16 is the BLE Service Data type; the whole segment,
            // including its length and type bytes, is returned.
            if (item.size() >= 2 && item.get(1) == (byte) 0x16) {
                adServiceData_byteList = item;
                break;
            }
        }

        return ConvertEx.ByteListTobyteArray(adServiceData_byteList);
    }

    public TagConnectStatus getConnectStatus() {
        return _connectStatusNew;
    }

    public TagConnectStatus getConnectStatusOld() {
        return _connectStatusOld;
    }

    @Override
    public int compareTo(Tag o) {
        // Ascending by current average RSSI, so sorting puts the weakest signal first.
        return getRssiAverageNew() - o.getRssiAverageNew();
    }
}
