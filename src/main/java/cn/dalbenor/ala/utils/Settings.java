/*
 * Wraps the app's default SharedPreferences in static typed get and set pairs. init must run
 * first, since every accessor uses _sp with no null check. It writes defaults through reset only
 * when the ring-name key is missing, so that key serves as the first-run marker. Each set commits
 * at once and synchronously.
 */
package cn.dalbenor.ala.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.dalbenor.ala.data.Const;

public class Settings {
    static SharedPreferences _sp = null;
    static Context _context = null;
    public static void init(Context context)
    {
        _context = context;
        _sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the ring-name key is checked. If other keys are removed while it remains, reset
        // does not run, and get calls on those keys return the caller's default.
        if (_sp.contains(Const.KEY_RING_NAME) == false)
            reset();
    }
    public static void reset()
    {
        //!def value.
        set(Const.KEY_CONNECT_PHONE_ALARM, true);
        set(Const.KEY_CONNECT_TAG_ALARM, false);
        set(Const.KEY_DISCONN_PHONT_ALARM, true);
        set(Const.KEY_DISCONN_TAG_ALARM, true);
        set(Const.KEY_VIBRATE, true);//震动
        set(Const.KEY_FLASH_LIGHT, true);
        set(Const.KEY_ALARM_TIME,10);
        set(Const.KEY_RECONNECT_TIME, 600);
        set(Const.KEY_SAFE_DISTANCE, 10);
        set(Const.KEY_RING_NAME, Const.Ring01);
        set(Const.KEY_MAP_CHOOSE, "");
        }

    /**
     * The overload is chosen by defValue's type, which must match how the key was stored.
     * SharedPreferences throws ClassCastException when, for example, getInt reads a key written
     * with putString.
     */
    public static String get(String key, String defValue)
    {
        return _sp.getString(key, defValue);
    }

    public static void set(String key, String value)
    {
        SharedPreferences.Editor editor =_sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void set(String key, int value)
    {
        SharedPreferences.Editor editor = _sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int get(String key, int defValue)
    {
        return _sp.getInt(key, defValue);
    }

    public static void set(String key, boolean value)
    {
        SharedPreferences.Editor editor =_sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean get(String key, boolean defValue)
    {
        return _sp.getBoolean(key, defValue);
    }

}
