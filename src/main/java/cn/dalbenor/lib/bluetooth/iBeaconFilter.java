/*
 * Decides whether an iBeacon passes optional checks on its UUID and on inclusive major and minor
 * ranges; a null UUID or a -1 bound turns that check off. A filter built empty accepts every
 * non-null beacon, and one built from a configuration setting takes its values. Two filters are
 * equal when all five criteria match.
 */
package cn.dalbenor.lib.bluetooth;

import cn.dalbenor.lib.bluetooth.ibeacon_configure.iBeaconConfigParamSetting;

/**
 * iBeacon廣播的篩選器。用於全局濾清不必要的iBeacon廣播。<br/>
 * <br/>
 * 在構造functions中可針對UUID、Major值範圍、Minor值範圍做篩選。
 */
public class iBeaconFilter {

    public iBeaconFilter(){
        _uuid=null;
        _majorMin=-1;
        _majorMax=-1;
        _minorMin=-1;
        _minorMax=-1;
    }
    /**
     * Copies the five values unchanged, so a null UUID or -1 bound in the setting also turns that
     * check off.
     */
    public iBeaconFilter(iBeaconConfigParamSetting param){
        _uuid=param._uuid;
        _majorMin=param._majorMin;
        _majorMax=param._majorMax;
        _minorMin=param._minorMin;
        _minorMax=param._minorMax;
    }

    public String _uuid;
    public long _majorMin;
    public long _majorMax;
    public long _minorMin;
    public long _minorMax;

    /**
     * 若parameter中iBeacon的UUID、Major值、Minor值等，在啟用篩選功能的情況下，落在指定範圍內，則回傳true，否則回傳false。
     */
    public boolean match(iBeacon beacon){
        if(beacon==null) return false;

        // Each bound is tested on its own, so majorMin 10 with majorMax -1 rejects major 5 and
        // accepts major 500. UUIDs are compared through UUIDHelper.
        if(
                       (this._uuid==null || UUIDHelper.equalUUID(beacon._uuid, this._uuid))
                    && (this._majorMin==-1 || beacon._major>=this._majorMin)
                    && (this._majorMax==-1 || beacon._major<=this._majorMax)

                    && (this._minorMin==-1 || beacon._minor>=this._minorMin)
                    && (this._minorMax==-1 || beacon._minor<=this._minorMax)
                    ){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(this==obj)
            return true;
        if(obj==null)
            return false;
        if(this.getClass()!=obj.getClass())
            return false;
        iBeaconFilter other=(iBeaconFilter)obj;
        // UUIDs are compared in short form and ignoring case, so differently formatted forms of
        // the same UUID are treated as equal; no UUID equals only no UUID.
        String shortUuid=UUIDHelper.formatShort(_uuid);
        String otherShortUuid=UUIDHelper.formatShort(other._uuid);
        return (shortUuid==null ? otherShortUuid==null : shortUuid.equalsIgnoreCase(otherShortUuid))
                &&(_majorMin==other._majorMin)
                &&(_majorMax==other._majorMax)
                &&(_minorMin==other._minorMin)
                &&(_minorMax==other._minorMax);
    }

}
