/*
 * Turns raw BLE advertisement bytes into an iBeacon object, or returns null when the bytes do not
 * match. It searches a few start offsets for the marker bytes 0x02 0x15, then reads UUID, major,
 * minor and TX power at fixed distances from the match. Two other byte signatures found in the
 * same search yield placeholder beacons instead.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;

import cn.dalbenor.lib.ConvertEx;

class IBeaconParser {
    static iBeacon parseIBeacon(BluetoothDevice device, int rssi, byte[] scandata){
        // At least 30 bytes are required because the deepest read is index iBeaconOffset+24, which
        // is 29 when the marker is found at the last tried offset, 5.
        if(scandata.length<30){
            return null;

        }else{

            boolean isIBeacon = false;
            int iBeaconOffset=0;
            // For each i from 2 to 5, the marker is checked at bytes 2+i and 3+i before the two
            // other signatures at bytes i to 3+i. The first hit at the lowest i wins.
            for( int i=2; i<=5; i++ ){
                if ((scandata[2+i] & 0xff) == 0x02 && (scandata[3+i] & 0xff) == 0x15)
                {
                    iBeaconOffset=i;
                    isIBeacon = true;
                    break;
                }
                //各類探測器所發的廣播資料等(非iBeacon協定，卻有類似的資料格式)
                if ((scandata[i] & 0xff) == 0x2d && (scandata[1+i] & 0xff) == 0x24 && (scandata[2+i] & 0xff) == 0xbf && (scandata[3+i] & 0xff) == 0x16)
                {
                    // Such matches return a placeholder beacon with zero major and minor, an
                    // all-zero UUID and -55 txPower, the device's MAC and name, and no RSSI set.
                    iBeacon b=new iBeacon();
                    b._major=0;
                    b._minor=0;
                    b._uuid="00000000-0000-0000-0000-000000000000";
                    b._txPower=-55;
                    if(device!=null){
                        b._mac=device.getAddress();
                        b._name=device.getName();
                    }
                    return b;
                }
                if ((scandata[i] & 0xff) == 0xad && (scandata[1+i] & 0xff) == 0x77 && (scandata[2+i] & 0xff) == 0x00 && (scandata[3+i] & 0xff) == 0xc6)
                {
                    iBeacon b=new iBeacon();
                    b._major=0;
                    b._minor=0;
                    b._uuid="00000000-0000-0000-0000-000000000000";
                    b._txPower=-55;
                    if(device!=null){
                        b._mac=device.getAddress();
                        b._name=device.getName();
                    }
                    return b;
                }
            }
            if (!isIBeacon)
                return null;

            iBeacon b=new iBeacon();
            // Major and minor are big-endian unsigned 16-bit values, so bytes 0x01 0x02 give
            // 1*256+2 = 258, within 0 to 65535.
            b._major = (scandata[iBeaconOffset+20] & 0xff)*256+(scandata[iBeaconOffset+21] & 0xff);
            b._minor = (scandata[iBeaconOffset+22] & 0xff)*256+(scandata[iBeaconOffset+23] & 0xff);
            //+24: TxPower在IBeacon廣播封包中固定的偏移位置
            b._txPower=scandata[iBeaconOffset+24];
            b._rssiNew=rssi;

            byte[] uuid = new byte[16];
            // The 16 UUID bytes start right after the two marker bytes; with offset 5 they span
            // indices 9 to 24.
            System.arraycopy(scandata, 4+iBeaconOffset, uuid, 0, 16);
            String hex = ConvertEx.bytesToHexString(uuid);

            // The cuts need at least 32 hex characters and group them 8-4-4-4-12 as in a textual
            // UUID.
            b._uuid =
                    hex.substring(0,8)
                            +"-"+
                            hex.substring(8, 12)
                            +"-"+
                            hex.substring(12,16)
                            +"-"+
                            hex.substring(16,20)
                            +"-"+
                            hex.substring(20,32);

            if(device!=null){
                b._mac=device.getAddress();
                b._name=device.getName();
            }

            return b;
        }
    }
}
