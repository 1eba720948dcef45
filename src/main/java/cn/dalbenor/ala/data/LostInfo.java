/*
 * Record of where and when a tag was lost: MAC, time, coordinates and address text. getName looks
 * up the saved device by MAC and falls back to BT's default display name.
 */
package cn.dalbenor.ala.data;

import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.lib.bluetooth.BT;

import java.util.Date;

public class LostInfo {

    public String _mac;
    /**
     * Milliseconds since the epoch, as getTime passes it straight to Date.
     */
    public long _timeTick;
    public double _lat;
    public double _lng;
    public String _addr;

    public LostInfo(){

    }

    public LostInfo(String mac,long timeTick,double lat,double lng,String addr){
        _mac = mac;
        _timeTick = timeTick;
        _lat = lat;
        _lng = lng;
        _addr = addr;
    }

    public Date getTime(){
        return new Date(_timeTick);
    }

    public String getName(){
        // The first stored row for this MAC decides the name; when no row exists the default name
        // is used.
        DeviceInfo tagInfo = DBTable_DeviceList.getFirst(_mac);
        return tagInfo != null ? tagInfo._name : BT.getTagDefaultDisplayName();
    }

}
