package cn.dalbenor.lib.bluetooth;

/**
 * Callbacks raised by Tag are posted to the main thread.
 */
public interface OnTagEventHandler {
    /**
     * 定义BLE模块扫描事件改变时触发的事件
     *
     * @param e 事件状态（未扫描到->已扫描到）
     */
    void onTagScanStatusChanged(TagScanEvent e);

    /**
     * 定义BLE模块连接状态改变时所触发的事件
     *
     * @param tagMac   标签的MAC地址
     * @param oldValue 原有连接状态
     * @param newValue 新连接状态
     */
    void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldValue, TagConnectStatus newValue);

    /**
     * 定义BLE标签发送数据包时触发的事件
     *
     * @param value    数据对象字节数组
     * @param strValue 数据对象ASCII字符串
     */
    void onDataSentToTag(String mac, byte[] value, String strValue);

    /**
     * 定义BLE标签接收数据包时触发的事件
     *
     * @param value    数据对象字节数组
     * @param strValue 数据对象ASCII字符串
     */
    void onTagData(String mac, byte[] value, String strValue);

    /**
     * 定义BLE信号强度变化时所触发的事件
     *
     * @param tagMac   标签的MAC地址
     * @param oldValue 原有RSSI
     * @param newValue 新RSSI
     */
    void onTagRssiChanged(String tagMac, int oldValue, int newValue);
}
