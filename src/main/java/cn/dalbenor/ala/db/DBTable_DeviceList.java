package cn.dalbenor.ala.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dalbenor.ala.data.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the dbt_devices table, the saved tags. Every method opens the shared
 * writable database and closes it again before returning.
 */
public class DBTable_DeviceList
{
    static final String TABLENAME = "dbt_devices";

    public static void createTable(SQLiteDatabase db)
    {
        // mac has no unique constraint, so insert can add a second row for a mac; update and
        // delete then act on every such row.
        String createTable_deviceList = "create table " + TABLENAME + "(" +
                "uid Integer primary key autoincrement," +
                "mac varchar(50), " +
                "name varchar(100), " +
                "needConnect integer" +
                ")";
        db.execSQL(createTable_deviceList);
    }

    static ArrayList<DeviceInfo> query(String where, String[] args)
    {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        // Every value is copied out of the cursor before the cursor and the database close.
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        // Ordered by the autoincrement uid, which gives insertion order.
        Cursor cursor = db.query(TABLENAME, null, where, args, null, null, "uid");
        while (cursor.moveToNext())
        {
            DeviceInfo info = new DeviceInfo();
            info._mac = cursor.getString(cursor.getColumnIndex("mac"));
            info._name = cursor.getString(cursor.getColumnIndex("name"));
            // toValues stores 0 or 1; any non-zero value reads as true.
            info._needConnect = cursor.getInt(cursor.getColumnIndex("needConnect")) != 0;
            list.add(info);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * All saved tags, in the order they were added.
     */
    public static List<DeviceInfo> getAll()
    {
        return query(null, null);
    }

    public static List<DeviceInfo> get(String mac)
    {
        return query("mac = ?", new String[]{mac});
    }

    /**
     * Returns null when the mac is not saved.
     */
    public static DeviceInfo getFirst(String mac)
    {
        List<DeviceInfo> list = get(mac);
        // With duplicate macs this is the oldest row.
        return list.size() > 0 ? list.get(0) : null;
    }

    public static boolean exist(String mac)
    {
        return getFirst(mac) != null;
    }

    /**
     * The saved name, or "" when the mac is not saved.
     */
    public static String getTagName(String mac)
    {
        DeviceInfo info = getFirst(mac);
        return info != null ? info._name : "";
    }

    static ContentValues toValues(DeviceInfo info)
    {
        ContentValues values = new ContentValues();
        values.put("mac", info._mac);
        values.put("name", info._name);
        values.put("needConnect", info._needConnect ? 1 : 0);
        return values;
    }

    public static void insert(DeviceInfo info)
    {
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        db.insert(TABLENAME, null, toValues(info));
        db.close();
    }

    /**
     * Saves the name and connect wish of the row with the same mac.
     */
    public static void update(DeviceInfo info)
    {
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        // Touches only rows with this mac; when there are none, nothing is inserted.
        db.update(TABLENAME, toValues(info), "mac = ?", new String[]{info._mac});
        db.close();
    }

    public static void delete(String mac)
    {
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        db.delete(TABLENAME, "mac = ?", new String[]{mac});
        db.close();
    }
}
