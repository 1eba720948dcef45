/*
 * Static front end over one shared BleManager, which the first init call creates and later calls
 * reuse. The filter, connect, tag lookup, handler and scan methods all use that manager, so init
 * must run first; the queue, scheduler and distance helpers do not. Outgoing data is queued
 * through SendQueue by appendDataToSend, while the direct send methods are package-private. Tag
 * reads the handler lists from here when it posts events, and calculateDistance and
 * calculateSignalGrid turn an RSSI value into an estimated distance and a 0 to 5 bar count.
 */
package cn.dalbenor.lib.bluetooth;

import android.content.Context;

import java.util.List;

public class BT {
    /**
     * Created once by init; volatile, so other threads see the manager once it is set.
     */
    static volatile BleManager _bt = null;
    /**
     * Distance in metres that calculateSignalGrid subtracts the estimate from; estimates too far
     * away clamp to zero bars.
     */
    public static final double MAX_CONNECT_DISTANCE = 20;

    /**
     * 计算指定RSSI的时候，BLE模块与手机间的距离(单位：米)
     *
     * @param rssi 某BLE模块的RSSI
     */
    public static double calculateDistance(int rssi) {
        double ret = 0;
        int N = 10;
        rssi = Math.abs(rssi);
        // Log-distance estimate 10^((|rssi| - 49) / 43): -49 dBm gives 1 m, -59 about 1.7 m and
        // -100 about 15.4 m; the sign of rssi is ignored.
        ret = Math.pow(N, (rssi - 49) / (N * 4.3f));
        return ret;
    }

    public static int calculateSignalGrid(int rssi) {
        double dis = BT.calculateDistance(rssi);
        double r2 = BT.MAX_CONNECT_DISTANCE - dis;
        // Remaining distance out of 20 m in 4 m steps, rounded and clamped to 0..5: -59 dBm gives
        // (20 - 1.7) / 4 = 4.6, so 5, and -100 dBm gives (20 - 15.4) / 4 = 1.2, so 1.
        int ret = (int) Math.round(r2 / 4d);
        if (ret < 0)
            ret = 0;
        else if (ret > 5)
            ret = 5;


        return ret;
    }

    /**
     * 清空每BLE模块对应的发送队列
     */
    public static void clearSendingBuffer() {
        // Empties the queue for every tag, not just one.
        SendQueue.getInstance().reset();
    }

    /**
     * 初始化蓝牙连接模块（如果尚未初始化）
     *
     */
    public static void init(Context ctx, boolean rssiPolling, int tagNoSignalTimemoutTimeLength) {
        // Only the first call builds the manager; later calls ignore all their arguments,
        // including the timeout.
        if (BT._bt == null) {
            BT._bt = new BleManager();
            BT._bt.initialize(ctx, rssiPolling);
            // No-signal timeout in milliseconds; setTagBeaconNotScannedTimeoutTimeLength can
            // change it later.
            BT._bt.timeoutMs = tagNoSignalTimemoutTimeLength;
        }
    }

    /**
     * 设置数据发送的基本频率(单位：毫秒)
     *
     * @param intervalMs 数据发送的间隔时间（单位：毫秒）
     */
    public static void setSendingInterval(long intervalMs) {
        SendScheduler.setIntervalMs(intervalMs);
    }

    /**
     * 设置扫描过滤的信号阈值
     *
     * @param rssiThreshold 信号阈值
     */
    public static void setScanFilter_rssi(int rssiThreshold) {
        _bt.setMinRssi(rssiThreshold);
    }

    /**
     * 设置蓝牙标签收不到信号的超时时间长度
     *
     * @param timeoutMs 超时时间（单位：MS）
     */
    public static void setTagBeaconNotScannedTimeoutTimeLength(int timeoutMs) {
        _bt.timeoutMs = timeoutMs;
    }

    /**
     * 在扫描BLE模块期间，添加仅接收指定名称BLE模块的过滤器
     *
     * @param tagNameFullMatched 指定的BLE模块名
     */
    public static void addScanFilter_tagNameEqual(String tagNameFullMatched) {
        _bt.addNameFilter(tagNameFullMatched);
    }

    /**
     * 在扫描BLE模块期间，添加仅接收使用了Beacon服务的标签
     */
    public static void addScanFilter_beaconFilter(iBeaconFilter f) {
        _bt.addBeaconFilter(f);
    }

    public static void clearBeaconScanFilter() {
        _bt.clearBeaconFilters();
    }

    /**
     * 在扫描BLE模块期间，移除指定名称的过滤器
     *
     * @param tagNameFullMatched 指定的BLE模块名
     */
    public static void removeScanFilter_tagNameEqual(String tagNameFullMatched) {
        _bt.removeNameFilter(tagNameFullMatched);
    }

    /**
     * 在扫描BLE模块期间，移除Beacon服务的过滤器
     */
    public static void removeScanFilter_beaconFilter(iBeaconFilter f) {
        _bt.removeBeaconFilter(f);
    }

    public static void doConnectTagOnceInMainThread(String mac){
        _bt.postConnectTag(mac);
    }

    public static void doDisconnectTagOnce(String mac) {

        _bt.disconnectTag(mac);
    }

    public static Tag getTag(String tagMac) {
        return _bt.getTagByAddress(tagMac);
    }

    /**
     * 注册一个EddystoneEvent事件的监听/注册
     */
    public static void listenEddystoneEvent(OnEddystoneEventHandler handler, boolean listen) {
        _bt.registerEddystoneHandler(handler, listen);
    }

    /**
     * 注册一个IBeacon事件的监听/注册
     */
    public static void listenBeaconEvent(OniBeaconEventHandler handler, boolean listen) {
        _bt.registerIBeaconHandler(handler, listen);
    }

    /**
     * 注册一个监听/注册一个BLEModuleEvent事件
     *
     * @param handler 判定模块事件的监听器
     * @param enable  是否注册handler以监听判定模块事件(false则取消注册)
     */
    public static void listenTagEvent(OnTagEventHandler handler, boolean enable) {
        _bt.registerTagHandler(handler, enable);
    }

    /**
     * 设置连接蓝牙标签的动作时间间隔
     *
     * @param intervalMs 蓝牙信号的连接/重试连接时间间隔（单位：毫秒）
     */
    public static void setConnectActionTimeInterval_ms(long intervalMs) {
        _bt.setConnectRetryIntervalMs(intervalMs);
    }

    /**
     * 判断某蓝牙标签是否已连接
     *
     * @param tagMac 蓝牙标签的Mac地址
     * @return true(已连接)/false(未连接)
     */
    public static boolean isTagConnected(String tagMac) {
        // An unknown MAC counts as Disconnected, so this returns false for it.
        TagConnectStatus status = getTagConnectStatus(tagMac);

        return TagConnectStatus.Connected == status;
    }

    /**
     * Package-private; Tag reads this list when it posts RSSI and connection events.
     */
    static List<OnTagEventHandler> getTagEventHandlers() {
        return _bt.getTagHandlers();
    }

    static List<OnEddystoneEventHandler> getEddystoneEventHandlers() {
        return _bt.getEddystoneHandlers();
    }

    /**
     * Sends directly, without SendQueue; code outside the package uses appendDataToSend instead.
     */
    static boolean sendBytesToTag(String mac, byte[] data) {
        return _bt.sendBytesToTag(mac, data);
    }

    /**
     * 发送字符串类型的数据包
     */
    static boolean sendStringToTag(String mac, String data) {
        return _bt.sendStringToTag(mac, data);
    }

    /**
     * 发送数据包到指定的BLE模块中（加入发送队列，稍后执行发送）
     *
     */
    public static void appendDataToSend(String mac, byte[] data) {
        // Returns once the data is queued; sending happens later from SendQueue.
        SendQueue.getInstance().enqueue(mac, data);
    }

    /**
     * 发送ASCII字符串（将被转换成byte[]）到指定的蓝牙标签
     *
     * @param tagMac   蓝牙标签的Mac地址
     * @param strValue 数据对象ASCII字符串
     */
    public static void appendDataToSend(String tagMac, String strValue) {
        SendQueue.getInstance().enqueueText(tagMac, strValue);
    }

    public static void setNeedConnect(String mac, boolean needConnect) {
        _bt.setTagAutoConnect(mac, needConnect);
    }

    public static TagConnectStatus getTagConnectStatus(String tagMac) {
        // Never returns null, because a MAC with no Tag reports Disconnected.
        TagConnectStatus ret = TagConnectStatus.Disconnected;
        Tag tag = getTag(tagMac);
        if (tag == null) {
            ret = TagConnectStatus.Disconnected;
        } else {
            ret = tag.getConnectStatus();
        }
        return ret;
    }

    public static void setTagDefaultDisplayName(String name){
        _bt.setAlarmName(name);
    }

    public static String getTagDefaultDisplayName(){
        return _bt.getAlarmName();
    }

    public static void removeTag(String mac) {

        _bt.removeTag(mac);
    }

    /**
     * Turns periodic scanning on or off, with the scan and pause windows in milliseconds.
     */
    public static void setNeedScan_withInterval(boolean needScan, long scanMs, long pauseMs) {
        // ASW_SDK passes 1000 ms scans with no pause while registering.
        _bt.setDutyCycle(needScan, scanMs, pauseMs);
    }
}
