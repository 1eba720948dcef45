package cn.dalbenor.lib.bluetooth;

/**
 * Holds one parsed iBeacon reading with its current and previous RSSI, and orders beacons
 * ascending by the integer mean of the two, so the weakest comes first. For example, -65 and -70
 * average to -67 because integer division truncates toward zero.
 */
public class iBeacon implements Comparable<iBeacon> {
    /**
     * Beacon的MAC
     */
    public String _mac;
    /**
     * Beacon的UUID
     */
    public String _uuid;
    /**
     * 0-65535
     * Major通常用於標記特定群組，例如：
     * 機台、樓層、建築物、位置、人員所屬部門等
     */
    public int _major;
    /**
     * 0-65535，Minor通常用於標記該群組內的特定對象，
     * 例如機台、樓層、建築物、位置、人員等
     */
    public int _minor;
    /**
     * iBeacon內所指示的RSSI，可用於距離的粗略計算
     */
    public int _txPower;
    /**
     * Beacon的名稱
     */
    public String _name;
    /**
     * 由APP所收到的Beacon訊號的RSSI
     */
    public int _rssiNew;
    /**
     * 上一次由APP儲存的RSSI紀錄
     */
    public int _rssiOld;

    long _miliSecTimeOfLatestScaned=System.currentTimeMillis();
    long _interval_ms=0;


    //取得平均RSSI
    public int getAverageRssi(){
        return (_rssiNew+_rssiOld)/2;
    }
    /**
     * Stores the gap since the previous timestamp before replacing it, so calls at 1000 and 1800
     * ms leave an interval of 800.
     */
    public void updateLatestScanedTime(long timemillis){
        _interval_ms =timemillis- _miliSecTimeOfLatestScaned;
        _miliSecTimeOfLatestScaned =timemillis;
    }
    public long getInterval_ms(){
        return _interval_ms;
    }

    @Override
    public int compareTo(iBeacon ibeacon) {
        return this.getAverageRssi()-ibeacon.getAverageRssi();
    }
}
