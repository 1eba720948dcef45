/*
 * Pool of Tag objects keyed by MAC in a ConcurrentHashMap, shared across threads. Lookups by key
 * are exact and case-sensitive. get(int) and getIndex use the map's iteration order, which is not
 * insertion order. get_createNewInstanceIfNotExist creates Tags on demand without duplicates, and
 * status queries filter or remove entries by connection status.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Tags {

    /**
     * BLE模块信息池，key: 标签的MAC地址, value: 对应的标签
     */
    volatile ConcurrentHashMap<String, Tag> _tags = new ConcurrentHashMap<String, Tag>();

    /**
     * A new Tag is added and a known MAC's Tag replaced, both by the one put.
     */
    public void add_or_update(Tag item) {
        // Replaces any Tag already stored under the same MAC.
        _tags.put(item._mac, item);
    }

    public Tag remove(String key) {
        return _tags.remove(key);
    }

    public void clear() {
        _tags.clear();
    }

    public Tag get(String key) {
        return _tags.get(key);
    }

    public int size() {
        return _tags.size();
    }

    /**
     * Walks the map's iteration order, so an index only holds until the map changes; an
     * out-of-range index gives null.
     */
    public Tag get(int index) {
        Tag ret = null;
        if (index >= 0 && index < _tags.size()) {
            Collection<Tag> values = _tags.values();
            Iterator<Tag> iterator = values.iterator();

            ret = iterator.next();
            for (int i = 0; i < index; i++) {
                ret = iterator.next();
            }
        }

        return ret;
    }

    /**
     * 获取指定MAC地址的BLE模块，不存在时新建
     *
     * @param tagMac 标签的MAC地址
     * @return BLE模块实例
     */
    public Tag get_createNewInstanceIfNotExist(String tagMac) {
        // putIfAbsent keeps the first Tag when two threads create one for the same MAC.
        Tag ret = get(tagMac);

        if (ret == null) {
            ret = new Tag(tagMac);
            // If another thread stored a Tag first, that one is returned and the new one is
            // dropped.
            Tag existing = _tags.putIfAbsent(tagMac, ret);
            if (existing != null)
                ret = existing;
        }

        return ret;
    }

    public int count() {
        return _tags.size();
    }

    public boolean contains(String tagMac) {
        return _tags.containsKey(tagMac);
    }

    /**
     * Returns -1 for a null or absent MAC; the index follows the same iteration order as get(int).
     */
    public int getIndex(String tagMac) {
        int ret = -1;

        Collection<Tag> values = _tags.values();

        int i = 0;
        for (Tag data : values) {
            if (tagMac != null && tagMac.equals(data._mac)) {
                ret = i;
                break;
            }
            i++;
        }
        return ret;
    }

    public List<Tag> getTags(TagConnectStatus status) {
        // Returns a new list, so changing it does not change the pool.
        List<Tag> ret = new ArrayList<Tag>();

        for (Tag item : _tags.values()) {
            if (item.getConnectStatus() == status) {
                ret.add(item);
            }
        }

        return ret;
    }

    public List<Tag> getAll() {

        List<Tag> ret = new ArrayList<>();
        ret.addAll(_tags.values());
        return ret;
    }

    public void removeTags(TagConnectStatus status){
        Collection<Tag> tags = _tags.values();
        Iterator<Tag> iterator = tags.iterator();

        while(iterator.hasNext()){
            Tag tag = iterator.next();
            if (tag.getConnectStatus() == status){
                // Removing through the values iterator deletes the entry from the map.
                iterator.remove();
            }
        }

    }

}
