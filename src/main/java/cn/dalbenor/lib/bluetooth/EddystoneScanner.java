/*
 * Merges each scanned Eddystone into the registry's stored object for that MAC and posts a scan
 * event to the handlers on the main looper. Meanwhile a background timer weakens the RSSI of
 * devices that have gone quiet. A stored entry takes a scanned field only when the scan carries
 * it: strings must be non-empty, and numbers must differ from the -255 sentinel. Entries are not
 * removed here.
 */
package cn.dalbenor.lib.bluetooth;

import cn.dalbenor.lib.Handler_mainLooper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class EddystoneScanner {
    BleManager hub;
    volatile EddystoneRegistry registry=new EddystoneRegistry();
    Timer timer;
    EddystoneScanner(BleManager hub){
        this.hub=hub;
        startTimer();
    }
    void startTimer(){
        if(timer==null){
            timer = new Timer();
            // Runs at once and then every 3000 ms. Each device unseen for more than 5000 ms gets
            // updateRssi called with its current RSSI minus 2 on every tick, for example -72 for a
            // device at -70.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    List<Eddystone> eddystones = registry.getAllEddystones();
                    for(Eddystone ed:eddystones){
                        if(System.currentTimeMillis()-ed._miliSecTimeOfLatestScaned>5000){
                            ed.updateRssi(ed._rssiNew-2);
                        }
                    }
                }
            }, 0, 3000);		//延時0ms，間隔3000ms
        }
    }

    public void updateEddystone(final Eddystone scanned){
        final Eddystone stored = registry.getOrCreateEddystone(scanned._mac);

        //RSSI更改時引發事件
        stored.updateRssi(scanned._rssiNew);
        // The time comes from the scanned object rather than the clock now, and the decay timer
        // measures silence from it.
        stored._miliSecTimeOfLatestScaned = scanned._miliSecTimeOfLatestScaned;

        if(scanned._urlType!=null && !scanned._urlType.isEmpty()){
            stored._urlType = scanned._urlType;
        }
        if(scanned._url!=null && !scanned._url.isEmpty()){
            stored._url = scanned._url;
        }
        if(scanned._uidNamespace!=null && !scanned._uidNamespace.isEmpty()){
            stored._uidNamespace = scanned._uidNamespace;
        }
        if(scanned._uidInstance!=null && !scanned._uidInstance.isEmpty()){
            stored._uidInstance = scanned._uidInstance;
        }
        // -255, or -255.0F for the temperature, marks a reading the scan did not include, so the
        // last known value is kept.
        if(scanned._appMeasuredRssi!= -255){
            stored._appMeasuredRssi = scanned._appMeasuredRssi;
        }
        if(scanned._temperatureOfIC!=-255.0F){
            stored._temperatureOfIC = scanned._temperatureOfIC;
        }
        //資料更新完成後，不論資料內容是否更改，一律引發事件
        Handler_mainLooper.sharedInstance().post(new Runnable() {
            @Override
            public void run() {
                EddystoneScanEvent event=new EddystoneScanEvent();
                event._isScanned=true;
                event._mac=scanned._mac;
                event._eddystone =stored;
                for(OnEddystoneEventHandler handler : hub.getEddystoneHandlers()){
                    handler.onEddystoneScanStatusChanged(event);
                }
            }
        });
    }
}
