/*
 * Keeps one process-wide SQLite helper for the device-list and lost-record tables. init must run
 * before getDB, which otherwise returns null.
 */
package cn.dalbenor.ala.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper
{
    static String DB_NAME = "dalbenor.db";
    static final int DB_VERSION = 1;

    static DB mInstance;
    static Context _context = null;
    public static void init(Context context)
    {
        _context = context;

        mInstance = new DB(_context);
    }

    public static DB getDB()
    {
        return mInstance;
    }

    DB(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        DBTable_DeviceList.createTable(db);
        DBTable_Lost.createTable(db);

        // onUpgrade runs straight after table creation, so any upgrade steps added there also run
        // on a fresh install. Its body is currently empty.
        onUpgrade(db, db.getVersion(), DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // 如果需要升级,把升级的SQL代码加到下面。

    }
}
