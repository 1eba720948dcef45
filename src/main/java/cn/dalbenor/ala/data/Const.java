/*
 * KEY_ values are preference key names. Ring01 to Ring04 are the ring names that Utils.getRingRes
 * compares against to pick a raw resource.
 */
package cn.dalbenor.ala.data;

/**
 * Preference keys, intent extra names and the ring names shown to the user.
 */
public class Const {
    public static final String KEY_DEVICES_MAC = "devices_mac";
    public static final String KEY_DEVICES_NAME = "devices_name";

    public static final String KEY_CONNECT_PHONE_ALARM = "connect_phone_alarm";
    public static final String KEY_CONNECT_TAG_ALARM = "connect_tag_alarm";
    public static final String KEY_DISCONN_PHONT_ALARM = "disconnect_phone_alarm";
    public static final String KEY_DISCONN_TAG_ALARM = "disconnect_tag_alarm";
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_FLASH_LIGHT = "flash_light";
    public static final String KEY_ALARM_TIME = "alarm_time";
    public static final String KEY_RECONNECT_TIME = "reconnect_time";
    public static final String KEY_SAFE_DISTANCE = "safe_distance";
    public static final String KEY_RING_NAME = "ring_name";
    public static final String KEY_MAP_CHOOSE = "map_choose";
    public static final String KEY_TAG_BUTTON_FUNCTION = "tag_button_function";

    /**
     * Utils.getRingRes matches these exact strings, so a saved name that equals none of them plays
     * ring01.
     */
    public static final String Ring01 = "Ring 1";
    public static final String Ring02 = "Ring 2";
    public static final String Ring03 = "Ring 3";
    public static final String Ring04 = "Ring 4";
}
