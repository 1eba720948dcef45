/*
 * Holds the settings that iBeaconConfigParamList.update expands, and stores them in the
 * "BEACON_PARAM_SETTING" shared preferences file. sharedInstance gives one process-wide copy.
 * loadFromCache and saveToCache both use the field names as keys, so a value saved by one is read
 * back by the other.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import android.content.Context;
import android.content.SharedPreferences;

//used to save setting uuid, majors, etc

public class iBeaconConfigParamSetting {
    
    /**
     * Created on the first sharedInstance call. The public constructor still lets callers make
     * separate copies.
     */
    private static iBeaconConfigParamSetting _instance = null;
    public static iBeaconConfigParamSetting sharedInstance(){
        if(_instance == null)
            _instance = new iBeaconConfigParamSetting();
        return _instance;
    }
    
    public String _tagName = "DALBENOR";
    public String _uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    /**
     * The ranges are inclusive, so equal min and max, as in the defaults, give a single major or
     * minor.
     */
    public long _majorMin = 0;
    public long _majorMax = 0;
    public long _minorMin = 0;
    public long _minorMax = 0;
    public int _txPower = 0;
    public int _interval = 1000;
    public boolean _useBuzzer = true;
    public boolean _useLed = true;
    
    public iBeaconConfigParamSetting(){
        
    }
    
    public void loadFromCache(Context context){
        SharedPreferences settings = context.getSharedPreferences("BEACON_PARAM_SETTING", Context.MODE_PRIVATE);
        try {
            // Each default matches the field's initial value, so a missing key leaves the same
            // value a new object would have.
            _tagName = settings.getString("_tagName", "DALBENOR");
            _uuid = settings.getString("_uuid", "E2C56DB5DFFB48D2B060D0F5A71096E0");
            _majorMin = settings.getLong("_majorMin", 0);
            _majorMax = settings.getLong("_majorMax", 0);
            _minorMin = settings.getLong("_minorMin", 0);
            _minorMax = settings.getLong("_minorMax", 0);
            _txPower = settings.getInt("_txPower", 0);
            _interval = settings.getInt("_interval", 1000);
            _useBuzzer = settings.getBoolean("_useBuzzer", true);
            _useLed = settings.getBoolean("_useLed", true);
        } catch (Exception e) {
            // A stored value of the wrong type makes a getter throw. Fields read before that point
            // keep their loaded values, and later fields keep what they held before the call.
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
        }
    }
    
    public void saveToCache(Context context){
        SharedPreferences settings = context.getSharedPreferences("BEACON_PARAM_SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("_tagName", _tagName);
        editor.putString("_uuid", _uuid);
        editor.putLong("_majorMin", _majorMin);
        editor.putLong("_majorMax", _majorMax);
        editor.putLong("_minorMin", _minorMin);
        editor.putLong("_minorMax", _minorMax);
        editor.putInt("_txPower", _txPower);
        editor.putInt("_interval", _interval);
        editor.putBoolean("_useBuzzer", _useBuzzer);
        editor.putBoolean("_useLed", _useLed);
        // commit writes to storage before it returns.
        editor.commit();
    }
    
}
