package cn.dalbenor.ala;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the open activities, newest last, and how many of them are resumed.
 */
public class ActivityMgr
{
	/**
	 * Created on the first call and then reused.
	 */
	static ActivityMgr _instance = null;
	public static ActivityMgr getInstance()
	{
		if (_instance == null)
			_instance = new ActivityMgr();
		return _instance;
	}
	
	ArrayList<Activity> _activities = new ArrayList<Activity>();
	/**
	 * Sum of every delta passed in; currentActivity treats zero or below as nothing resumed.
	 */
	int _activeCount = 0;
	
	public void addActivity(Activity activity)
	{
		_activities.add(activity);
	}
	
	public void removeActivity(Activity activity)
	{
		// Removes the first matching entry; an activity never added leaves the list unchanged.
		_activities.remove(activity);
	}
	
	public void changeActivityActiveCount(int delta)
	{
		_activeCount += delta;
	}
	
	/**
	 * The newest open activity while one is resumed, else null.
	 */
	public Activity currentActivity()
	{
		if (_activeCount <= 0 || _activities.size() == 0)
			return null;
		return _activities.get(_activities.size() - 1);
	}
}
