/*
 * Stores and reads lost-device records (mac, time tick, latitude, longitude, address) in the
 * dbt_losts table through the shared DB helper, so DB.init must have run first. Each operation
 * opens the writable database from DB.getDB() and closes it before returning. Reads by mac go
 * through getAll, which sorts newest first, and parse turns each cursor row into a LostInfo.
 * getLatestLost and getFirst simply take element 0 of that list.
 */
package cn.dalbenor.ala.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.dalbenor.ala.data.LostInfo;

import java.util.ArrayList;
import java.util.List;

public class DBTable_Lost
{
    static final String TABLENAME ="dbt_losts";

    public static void createTable(SQLiteDatabase db)
    {
        // uid is generated by SQLite and never read back by parse. Under SQLite's type-affinity
        // rules "long" gets NUMERIC affinity and "double" gets REAL.
        String createTable_lost = "create table " + TABLENAME + "(" +
                "uid Integer primary key autoincrement," +
                "mac varchar(50), " +
                "timeTick long, " +
                "lat double, " +
                "lng double, " +
                "addr varchar(100)" +
                ")";
        db.execSQL(createTable_lost);

    }

    /**
     * getAll orders by timeTick descending, so the first element is the row with the largest
     * timeTick for this mac. Returns null when the mac has no rows.
     */
    public static LostInfo getLatestLost(String tagMac) {

        List<LostInfo> infos = getAll(tagMac);

        if(infos.size() == 0)
        {
            return null;
        }

        return infos.get(0);

    }

    /**
     * Removes every row whose mac and timeTick both match, so duplicate records for the same
     * moment all go. The long is bound as a parameter rather than formatted into the SQL.
     */
    public static void delete(String mac, long timeTickWhenLost) {

        // 构造删除语句
        String sql = String.format("delete from %s where mac=? and timeTick=?", TABLENAME);

        // 执行删除语句
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        db.execSQL(sql, new Object[]{mac, timeTickWhenLost});

        // 关闭数据库
        db.close();
    }

    /**
     * Exceptions from the insert are swallowed and nothing is returned, so the caller cannot tell
     * whether a row was written. The database is closed either way.
     */
    public static void insert(LostInfo info) {
            SQLiteDatabase db = DB.getDB().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("mac", info._mac);
            values.put("timeTick", info._timeTick);
            values.put("lat", info._lat);
            values.put("lng", info._lng);
            values.put("addr", info._addr);
            try {
                db.insert(TABLENAME, null, values);
            }catch (Exception e)
            {

            }
            db.close();
    }

    /**
     * Returns an empty list, never null, when the mac has no rows. If the query throws, the list
     * holds whatever rows were parsed before the exception.
     */
    public static ArrayList<LostInfo> getAll(String device_mac) {
        ArrayList<LostInfo> list = new ArrayList<>();
        // 生成查询语句
        String sql = String.format(" select * from %s  where mac = ? order by timeTick desc", TABLENAME);

        // 执行查询语句
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{device_mac});
            while (cursor.moveToNext()) {
                LostInfo info = parse(cursor);
                list.add(info);
            }
            cursor.close();
        }
        catch (Exception e)
        {

        }

        // 关闭数据库
        db.close();

        return list;

    }

    /**
     * Same result as getLatestLost: the newest row for the mac, or null when there are none.
     */
    public static LostInfo getFirst(String device_mac) {

        List<LostInfo> list = getAll(device_mac);

        if(list.size() > 0) {
            return list.get(0);
        }

        return null;
    }



    /**
     * Columns are looked up by name, so the column order produced by "select *" does not matter.
     */
    static LostInfo parse(Cursor c)
    {
        LostInfo info = new LostInfo();
        info._mac = c.getString(c.getColumnIndex("mac"));
        info._timeTick = c.getLong(c.getColumnIndex("timeTick"));
        info._lat = c.getDouble(c.getColumnIndex("lat"));
        info._lng = c.getDouble(c.getColumnIndex("lng"));
        info._addr = c.getString(c.getColumnIndex("addr"));
        return info;
    }

    /**
     * Sorting by mac and then timeTick, both descending, groups each device's rows together with
     * its newest record first. Unlike getAll(mac), this method has no try/catch, so query errors
     * reach the caller.
     */
    public static ArrayList<LostInfo> getAll() {
        ArrayList<LostInfo> list = new ArrayList<>();
            // 生成查询语句
            String sql = String.format(" select * from %s order by mac desc, timeTick desc", TABLENAME);

            // 执行查询语句
            SQLiteDatabase db = DB.getDB().getWritableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                LostInfo info = parse(cursor);
                list.add(info);
            }
            cursor.close();

        // 关闭数据库
        db.close();

        return list;
    }

    /**
     * Returns how many rows the statement deleted. An exception leaves the count at 0.
     */
    public static int delete(String deviceMac)
    {

        int delCount = 0;

        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        // The table name is written out literally here rather than taken from TABLENAME, so
        // renaming the table means changing both.
        String sql = "delete from dbt_losts where mac = ?";
        try {
            SQLiteStatement statement = db.compileStatement(sql);
            statement.bindString(1, deviceMac);
            delCount = statement.executeUpdateDelete();
            statement.close();
        }catch (Exception e) {

        }
        db.close();

        return delCount;
    }
}
