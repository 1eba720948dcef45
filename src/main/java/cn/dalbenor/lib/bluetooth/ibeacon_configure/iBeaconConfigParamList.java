/*
 * Expands a setting's major and minor ranges into one parameter object per beacon and steps
 * through them with a cursor. update fills the list, and getCurrentParam returns the item at the
 * cursor. The move methods shift the cursor only while a neighbour exists in that direction.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import java.util.ArrayList;

public class iBeaconConfigParamList {

    private ArrayList<iBeaconConfigParam> _beaconConfigParams = new ArrayList<iBeaconConfigParam>();
    
    /**
     * Starts at 0 and is not changed by update, so after a refill it can point past a shorter list
     * until resetCursor is called.
     */
    private int _indexToGetParam = 0;
    
    public iBeaconConfigParamList(){
        
    }
    
    public void update(iBeaconConfigParamSetting settings){
        _beaconConfigParams.clear();
        
        // Majors form the outer loop. Majors 1..2 with minors 5..7 give six params in the order
        // (1,5),(1,6),(1,7),(2,5),(2,6),(2,7). A min above its max gives an empty list.
        for(long majorID = settings._majorMin; majorID <= settings._majorMax; majorID += 1)
            for (long minorID = settings._minorMin; minorID <= settings._minorMax; minorID += 1) {
                iBeaconConfigParam param = new iBeaconConfigParam();
                param._tagName = settings._tagName;
                param._uuid = settings._uuid;
                param._major = majorID;
                param._minor = minorID;
                param._interval = settings._interval;
                param._txPower = settings._txPower;
                param._useBuzzer = settings._useBuzzer;
                param._useLed = settings._useLed;
                _beaconConfigParams.add(param);
            }
    }
    
    public iBeaconConfigParam getCurrentParam(){
        iBeaconConfigParam returnVal = null;
        // Null when the list is empty or the cursor is out of range.
        if(_indexToGetParam >= 0 && _indexToGetParam < _beaconConfigParams.size())
            returnVal = _beaconConfigParams.get(_indexToGetParam);
        return returnVal;
    }
    
    public boolean haveNext(){
        // False on the last item, and also on an empty list, where size()-1 is -1.
        return (_indexToGetParam >= 0 && _indexToGetParam < _beaconConfigParams.size() - 1);
    }
    
    public boolean havePrev(){
        return (_indexToGetParam > 0 && _indexToGetParam < _beaconConfigParams.size());
    }
    
    public boolean moveCursorToNext(){
        if(haveNext() == false)
            return false;
        _indexToGetParam ++;
        return true;
    }
    
    public boolean moveCursorToPrev(){
        if(havePrev() == false)
            return false;
        _indexToGetParam --;
        return true;
    }
    
    public void resetCursor(){
        _indexToGetParam = 0;
    }
}
