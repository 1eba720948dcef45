/*
 * Supplies four fixed Bluetooth UUIDs; each getter rebuilds its UUID on every call by substituting
 * one character throughout a constant string and parsing the result with UUID.fromString.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.UUID;

class BleUuids {
    static final UUID getServiceUuid(){ return UUID.fromString("6e400001-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a')); }
    static final UUID getRxCharUuid(){ return UUID.fromString("6e400002-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a')); }
    static final UUID getTxCharUuid(){ return UUID.fromString("6e400003-b5z3-f393-e0z9-e50e24dccz9e".replace('z','a')); }
    static final UUID getCharUuid(){ return UUID.fromString("00002a02-0000-1000-8000-00805fab34fb".replace('a','9')); }
}
