/*
 * Keeps one Eddystone object per MAC address in a concurrent map, so repeated sightings of one
 * device merge into a single stored instance.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class EddystoneRegistry {
    volatile ConcurrentHashMap<String, Eddystone> eddystones=new ConcurrentHashMap<String, Eddystone>();
    public Eddystone getEddystone(String mac){
        return eddystones.get(mac);
    }
    //若已存在MAC相同的Eddystone，則直接返回該物件；若沒有，則寫入新的Eddystone，並返回該Eddystone(由MAC來識別是否該Eddystone已存在)
    public Eddystone getOrCreateEddystone(String mac){
        Eddystone old=getEddystone(mac);
        if(old==null){
            old =new Eddystone(mac);
            eddystones.put(mac,old);
        }
        return old;
    }
    /**
     * Copies the values into a new list, so callers can loop over it while the map keeps changing
     * underneath.
     */
    public List<Eddystone> getAllEddystones(){
        ArrayList<Eddystone> snapshot = new ArrayList<Eddystone>();
        snapshot.addAll(eddystones.values());
        return snapshot;
    }
}
