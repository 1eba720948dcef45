/*
 * Record of a tag's MAC, display name and whether a connection is wanted; the flag starts false.
 */
package cn.dalbenor.ala.data;

public class DeviceInfo {
    public String _mac;
    public String _name;

    public boolean _needConnect=false;

    public DeviceInfo(){

    }

    public DeviceInfo(String mac,String name,boolean needConnect){
        _mac=mac;
        _name=name;
        _needConnect=needConnect;
    }
}
