package cn.dalbenor.ala;

import android.app.Application;

import cn.dalbenor.ala.db.DB;
import cn.dalbenor.ala.utils.Mp3;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.bluetooth.BT;

/**
 * Sets up the database, settings, ring player and Bluetooth before any screen opens.
 */
public class DalbenorAlarmApplication extends Application
{
	static DalbenorAlarmApplication _instance = null;
	public static DalbenorAlarmApplication sharedInstance()
	{
		// Null until Application.onCreate reaches the line that sets it.
		return _instance;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before the init calls below, so sharedInstance() is no longer null while they run.
		_instance = this;
		
		DB.init(this);
		Settings.init(this);
		Mp3.init(this);
		// A tag unseen for 5000 ms counts as lost.
		BT.init(this, true, 5000);
	}
}
