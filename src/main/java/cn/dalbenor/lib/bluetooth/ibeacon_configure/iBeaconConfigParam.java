/*
 * Packs one beacon's settings into a fixed 32-byte buffer and cuts it into flagged packets for
 * sending to a device. getBytes_all rebuilds the whole buffer from the public fields on every
 * call, and nothing is cached, so the fields can be changed between calls. Each getBytes_ method
 * puts its ASCII flag in front of one slice of that buffer, and getBytesDataListToSend gathers the
 * seven packets in a fixed order.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import cn.dalbenor.lib.ConvertEx;

import java.util.ArrayList;

public class iBeaconConfigParam {
    
    /**
     * Each flag is sent as its raw bytes ahead of the value bytes, so "UUID1+" adds six bytes to
     * its packet.
     */
    static String FLAG_UUID1 = "UUID1+";
    static String FLAG_UUID2 = "UUID2+";
    static String FLAG_MAJOR_MINOR = "MAJORMINOR+";
    static String FLAG_TXPOWER = "TXPOWER+";
    static String FLAG_INTERVAL = "INTERVAL+";
    static String FLAG_MISC_BITS = "MISCBITS+";
    static String FLAG_TAG_NAME = "NAME+";
    
    public String _uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    public long _major = 0;
    public long _minor = 0;
    public int _txPower = 0;
    public int _interval = 1000;

    
    public boolean _useBuzzer = true;
    public boolean _useLed = true;
    
    public String _tagName = "DALBENOR";
    
    /**
     * String.getBytes encodes with the platform default charset.
     */
    private ArrayList<Byte> getFlagBytes(String flag){
        ArrayList<Byte> result = new ArrayList<Byte>();
        byte[] bts = flag.getBytes();
        for(int i = 0; i < bts.length; i++){
            result.add(bts[i]);
        }
        return result;
    }
    
    /**
     * Layout by index: 0-15 UUID, 16-17 major, 18-19 minor, 20-21 tx power, 22-23 interval, 24
     * misc bits, 25-31 name. The slice offsets in the getters rely on the cleaned UUID giving
     * exactly 16 bytes.
     */
    private ArrayList<Byte> getBytes_all(){
        ArrayList<Byte> result = new ArrayList<Byte>();

        //First argumant: UUID(16byte);
        String tmpUUID = _uuid.replace("-", "").replace(",", "").replace(" ", "");
        // Each pair of hex digits becomes one byte, so "E2" gives 14*16+2 = 226, which is stored
        // as the signed byte -30. An odd trailing digit is dropped by the integer division.
        for(int i = 0; i < tmpUUID.length() / 2; i++){
            String subStr = tmpUUID.substring(i * 2, i * 2 + 2);
            byte subValue = (byte)(Character.digit(subStr.charAt(0), 16) * 16 + Character.digit(subStr.charAt(1), 16));
            result.add(subValue);
        }
        
        //Second argument: Major (2 byte)
        long byte1 = _major / 256;
        // High byte first: major 1000 gives 1000/256 = 3 and 1000%256 = 232, so the bytes are 0x03
        // 0xE8. The byte casts keep only the low 8 bits, so values above 65535 wrap.
        long byte0 = _major % 256;
        result.add((byte)byte1);
        result.add((byte)byte0);
        
        //third argument: minor (2 byte)
        byte1 = _minor / 256;
        byte0 = _minor % 256;
        result.add((byte)byte1);
        result.add((byte)byte0);
        
        //fourth argument: tx power as sign and magnitude (2 byte)
        if(_txPower >= 0){
            // For -12 this writes 0x01 then 0x0C. For 12 it writes 0x00 then 0x0C.
            result.add((byte)0);
        }
        else{
            result.add((byte)1);
        }
        result.add((byte)Math.abs(_txPower));
        
        //fifth argument: interval (2 byte)
        byte1 = _interval / 256;
        byte0 = _interval % 256;
        result.add((byte)byte1);
        result.add((byte)byte0);
        
        //Sixth argument: misc bits, buzzer 0x80, led 0x40 (1 byte)
        byte bits = 0;
        if(_useBuzzer)
            bits |= 0x80;
        if(_useLed)
            bits |= 0x40;
        // With both flags set the byte is 0xC0, and with neither it is 0.
        result.add(bits);
        
        //name:
        byte[] bts = _tagName.getBytes();
        for(int i = 0; i < bts.length; i++){
            result.add(bts[i]);
        }
        // The name starts at index 25, so only 7 bytes fit: "DALBENOR" (8 bytes) is cut to
        // "DALBENO". Anything shorter is padded with zeros up to 32.
        while(result.size() > 32)
            result.remove(result.size() - 1);
        while(result.size() < 32)
            result.add((byte)0);
        
        return result;
    }
    
    public byte[] getBytes_UUID1(){
        ArrayList<Byte> list = getFlagBytes(FLAG_UUID1);
        ArrayList<Byte> allbytes = getBytes_all();
        for(int i = 0; i < 8; i++){
            list.add(allbytes.get(i));
        }
        return ConvertEx.ByteListTobyteArray(list);
    }
    
    public byte[] getBytes_UUID2(){
        ArrayList<Byte> list = getFlagBytes(FLAG_UUID2);
        ArrayList<Byte> allbytes = getBytes_all();
        for(int i = 8; i < 16; i++){
            list.add(allbytes.get(i));
        }
        return ConvertEx.ByteListTobyteArray(list);
    }
    
    public byte[] getBytes_MajorMinor(){
        ArrayList<Byte> list = getFlagBytes(FLAG_MAJOR_MINOR);
        ArrayList<Byte> allbytes = getBytes_all();
        for(int i = 16; i < 20; i++){
            list.add(allbytes.get(i));
        }
        return ConvertEx.ByteListTobyteArray(list);
    }
    
    public byte[] getBytes_TxPower(){
        ArrayList<Byte> list = getFlagBytes(FLAG_TXPOWER);
        ArrayList<Byte> allbytes = getBytes_all();
        for(int i = 20; i < 22; i++){
            list.add(allbytes.get(i));
        }
        return ConvertEx.ByteListTobyteArray(list);
    }
    
    public byte[] getBytes_Interval(){
        ArrayList<Byte> list = getFlagBytes(FLAG_INTERVAL);
        ArrayList<Byte> allbytes = getBytes_all();
        for(int i = 22; i < 24; i++){
            list.add(allbytes.get(i));
        }
        return ConvertEx.ByteListTobyteArray(list);
    }
    
    public byte[] getBytes_MiscBits(){
        ArrayList<Byte> list = getFlagBytes(FLAG_MISC_BITS);
        ArrayList<Byte> allbytes = getBytes_all();
        // Only the single byte at index 24.
        for(int i = 24; i < 25; i++){
            list.add(allbytes.get(i));
        }
        return ConvertEx.ByteListTobyteArray(list);
    }
    
    public byte[] getBytes_Name(){
        ArrayList<Byte> list = getFlagBytes(FLAG_TAG_NAME);
        ArrayList<Byte> allbytes = getBytes_all();
        for(int i = 25; i < 32; i++){
            list.add(allbytes.get(i));
        }
        return ConvertEx.ByteListTobyteArray(list);
    }
    
    /**
     * Packets come out name first and tx power last, not in buffer order. Each one is its flag
     * bytes plus its slice, for example "MAJORMINOR+" followed by four bytes.
     */
    public ArrayList<byte[]> getBytesDataListToSend(){
        ArrayList<byte[]> returnList = new ArrayList<byte[]>();
        returnList.add(getBytes_Name());
        returnList.add(getBytes_UUID1());
        returnList.add(getBytes_UUID2());
        returnList.add(getBytes_MajorMinor());
        returnList.add(getBytes_Interval());
        returnList.add(getBytes_MiscBits());
        returnList.add(getBytes_TxPower());
        return returnList;
    }
}
