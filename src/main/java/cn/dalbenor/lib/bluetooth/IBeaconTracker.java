/*
 * Holds the latest iBeacon seen for each MAC and notifies handlers on the main looper when a
 * beacon is scanned or stops being seen. A timer ticking every 1000 ms removes beacons whose last
 * scan time is older than the manager's timeout. Because a removed beacon is gone from the map,
 * each loss is reported once.
 */
package cn.dalbenor.lib.bluetooth;

import cn.dalbenor.lib.Handler_mainLooper;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class IBeaconTracker {
    BleManager hub;
    volatile ConcurrentHashMap<String,iBeacon> beacons=new ConcurrentHashMap<>();
    Timer timer;

    IBeaconTracker(BleManager hub){
        this.hub=hub;
        startTimer();
    }

    void startTimer(){
        if(timer==null){
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    //檢查是否回報iBeacon消失(遺失)
                    Iterator<iBeacon> it = beacons.values().iterator();
                    // Removing through a ConcurrentHashMap view iterator is allowed while
                    // updateBeacon writes concurrently. The MAC is read before removal so the
                    // posted callback still has it.
                    while(it.hasNext()) {
                        iBeacon beacon = it.next();
                        if (System.currentTimeMillis() - beacon._miliSecTimeOfLatestScaned > hub.timeoutMs) {
                            final String mac = beacon._mac;
                            it.remove();

                            //引發事件
                            Handler_mainLooper.sharedInstance().post(new Runnable() {
                                @Override
                                public void run() {
                                    for (OniBeaconEventHandler handler : hub.getIBeaconHandlers()) {
                                        handler.onBeaconNotScanned(mac);
                                    }
                                }
                            });
                        }
                    }
                }
            }, 0, 1000);		//延時0ms，間隔1000ms
        }
    }
    /**
     * Replaces the stored object rather than merging into it, so the timer checks whatever scan
     * time the new object carries, which by default is its creation time.
     */
    public void updateBeacon(final iBeacon beacon){
        iBeacon old=beacons.get(beacon._mac);
        if(old!=null){
            beacon._rssiOld=old._rssiNew;
        }else{
            // A first sighting gets -95 as its previous RSSI, so one at -65 averages (-65 + -95) /
            // 2 = -80 in getAverageRssi.
            beacon._rssiOld=-95;
        }
        beacons.put(beacon._mac, beacon);
        //引發事件
        Handler_mainLooper.sharedInstance().post(new Runnable() {
            @Override
            public void run() {
                for (OniBeaconEventHandler handler : hub.getIBeaconHandlers()) {
                    handler.onBeaconScanned(beacon._mac, beacon);
                }
            }
        });
    }
}
