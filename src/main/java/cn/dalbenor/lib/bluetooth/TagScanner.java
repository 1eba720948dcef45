/*
 * Tracks BLE tags by MAC in a Tags collection, updating them from scan results and from GATT
 * connect and disconnect callbacks. Scan status is reported to tag handlers on the main looper.
 * Every 3000 ms a timer reports a tag as lost when it is disconnected and has not been scanned for
 * at least the manager's timeout. Lost tags stay in the collection, so the same tag is reported
 * again on each tick until the condition stops holding.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import cn.dalbenor.lib.Handler_mainLooper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class TagScanner {
    BleManager hub;
    volatile Tags tags=new Tags();
    Timer timer;

    TagScanner(BleManager hub){
        this.hub=hub;
        startTimer();
    }

    /**
     * A tag counts as connected only if it has a device, a GATT handle, Connected status and more
     * than 3 seconds of connection time, so a link just set up is left out.
     */
    ArrayList<Tag> getConnectedTags(){
        ArrayList<Tag> connectedTags = new ArrayList<Tag>();
        for(Tag tag : tags.getAll()){
            if(tag._device!=null && tag._gatt!=null && tag.getConnectStatus()== TagConnectStatus.Connected && tag.getConnectionTimeLength_inSeconds()>3){
                connectedTags.add(tag);
            }
        }
        return connectedTags;
    }

    void startTimer(){
        if(timer==null){
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
            // Lost events carry only the MAC, with a null tag, and are built later inside the
            // posted callback on the main thread.
            for(final Tag tag : tags.getAll()){
                //檢查是否回報Tag消失(遺失)
                if(TagConnectStatus.Disconnected==tag.getConnectStatus() && System.currentTimeMillis()-tag._miliSecTimeOfLastScaned>=hub.timeoutMs){
                    final String mac=tag._mac;
                    Handler_mainLooper.sharedInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            TagScanEvent event=new TagScanEvent();
                            event.isScanned=false;
                            event.tagMac=mac;
                            event.tag=null;
                            for( OnTagEventHandler handler : hub.getTagHandlers()){
                                handler.onTagScanStatusChanged(event);
                            }
                        }
                    });
                }
            }
                }
            }, 0, 3000);		//延時0ms，間隔3000ms
        }
    }

    //Tag被掃描到。
    public void onTagScanned(final String mac, BluetoothDevice device, final int rssi, final byte[] scanData){
        // Known tags are reused, so their connection state and GATT handle survive a new scan
        // while the device, scan data, time and RSSI are refreshed.
        final Tag tag = tags.get_createNewInstanceIfNotExist(mac);

        tag._mac=mac;   //==mac
        tag._device=device;
        tag.set_scannedData(scanData);
        tag._miliSecTimeOfLastScaned=System.currentTimeMillis();
        //設定RSSI。RSSI異動時，連帶引發事件
        tag.updateRssi_raiseEventIfChanged(rssi);

        //新的Tag掃描到之際，引發事件
        Handler_mainLooper.sharedInstance().post(new Runnable() {
            @Override
            public void run() {
                TagScanEvent event=new TagScanEvent();
                event.isScanned=true;
                event.tagMac=mac;
                event.tag=tag;
                for( OnTagEventHandler handler : hub.getTagHandlers()){
                    handler.onTagScanStatusChanged(event);
                }
            }
        });
    }

    //Tag已連線
    public void onTagConnected(String mac, BluetoothGatt gatt){
        // Connect callbacks for unknown MACs are ignored, so a tag must already exist from a scan
        // or from addTag.
        Tag tag=tags.get(mac);
        if(tag!=null){

            tag._gatt=gatt;
            tag.updateConnectStatus_raiseEventifChanged(TagConnectStatus.Connected);
            tag._timeTickWhenConnected =System.currentTimeMillis();
        }
    }
    //Tag已斷線
    public void onTagDisconnected(String mac){
        Tag tag=tags.get(mac);
        if(tag!=null){
            tag.OnDisconnected();
        }
    }

    //用戶呼叫此方法，由上層直接新增Tag
    public boolean addTag(Tag tag){

        // Tags are looked up by MAC, so a null tag, or one whose MAC is null or empty, is rejected
        // with false.
        if(tag!=null && tag._mac!=null && !tag._mac.isEmpty()){

            tags.add_or_update(tag);
            return true;
        }else{
            return false;
        }
    }

    //用戶呼叫此方法，移除指定的Tag
    public Tag removeTag(String mac){
        return tags.remove(mac);
    }

    //用戶呼叫此方法，取得指定的Tag
    public Tag getTag(String mac){
        return tags.get(mac);
    }
}
