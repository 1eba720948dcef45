/*
 * Background service that keeps a foreground notification up, listens for Bluetooth tag events and
 * turns them into alarms on the phone. A connect stops any alarm and can play a chime or send
 * "Alert=True" to the tag. A disconnect, a tag sending "Alert=True", or an RSSI-derived distance
 * above the safe distance starts an alarm: a dialog over the current activity, a ringtone,
 * vibration and flash. Disconnect and out-of-range events also save the phone's static position as
 * a lost entry. getInstance returns null until onCreate has run.
 */
package cn.dalbenor.ala;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;

import cn.dalbenor.ala.activity.Activity_tagList;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.data.LostInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.db.DBTable_Lost;
import cn.dalbenor.ala.locate_service.LocationGaoDeService;
import cn.dalbenor.ala.locate_service.LocationGoogleService;
import cn.dalbenor.ala.utils.Mp3;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.lib.AudioMgr;
import cn.dalbenor.lib.VibratorEx;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;
import cn.dalbenor.lib.hardware.FlashLight;

import java.util.ArrayList;

public class MainService extends Service implements OnTagEventHandler
{
	static MainService _instance = null;
	public static MainService getInstance()
	{
		return _instance;
	}
	
	@Override
	public void onCreate()
	{
		_instance = this;
		
		// Registers this service for tag events, then restores each saved tag's need-connect flag
		// so BT knows which tags to keep connected.
		BT.listenTagEvent(this, true);
		
		for (DeviceInfo info : DBTable_DeviceList.getAll())
		{ BT.setNeedConnect(info._mac, info._needConnect); }
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters so BT stops calling into a destroyed service.
		BT.listenTagEvent(this, false);
	}
	
	public static int NOTIFICATION_ID = 1;
	@SuppressWarnings("deprecation")
	public void showNotification()
	{
		Intent intent = new Intent(this, Activity_tagList.class);
		// SINGLE_TOP makes a tap reuse a tag list activity already on top instead of stacking
		// another copy.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent pi = PendingIntent.getActivity(this,
				1,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		Notification notification = new Notification.Builder(this).
		setContentTitle("Seeker Alarm").
		setContentText("No forget, no lost, find it!").
		setSmallIcon(R.mipmap.ic_launcher).
		setWhen(System.currentTimeMillis()).
		setContentIntent(pi).
		setAutoCancel(true).
		build();
		// Posts the notification and runs the service in the foreground, which makes the system
		// less likely to kill it in the background.
		this.startForeground(NOTIFICATION_ID, notification);
	}
	public void cancelNotification()
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start command posts the foreground notification again.
		showNotification();
		
		// START_STICKY: the system recreates the service after killing it.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; clients reach the service through getInstance.
		return null;
	}

	/**
	 * When false, "Alert=True" messages from a tag raise no find-phone alarm.
	 */
	boolean _enableFindPhone = true;
	public void EnableFindPhone(boolean enable)
	{ _enableFindPhone = enable; }

	/**
	 * A position of 0,0 means no fix yet, and recordLost skips saving in that case.
	 */
	public static double _phoneLatNow = 0;
	public static double _phoneLngNow = 0;
	public static String _phoneAddrNow = "";
	
	public LocationGaoDeService _gaodeService = null;
	public LocationGoogleService _googleService = null;
	
	Context _context = this;
	/**
	 * Time of the last find-phone alarm, used for the 500 ms debounce in onTagData.
	 */
	long _tmLastTagData = 0;
	@Override
	public void onTagScanStatusChanged(TagScanEvent event)
	{
	}
	@Override
	public void onTagConnectStatusChanged(final String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus)
	{
		// A connect stops an alarm left over from an earlier disconnect or out-of-range event
		// before the optional chime and tag alert.
		if ( newStatus == TagConnectStatus.Connected )
		{
			stopAlarm();
			
			// 播放连接成功嘀答声
			if ( Settings.get(Const.KEY_CONNECT_PHONE_ALARM, true))
			{
				// The audio manager is initialised with this context before each Mp3.play, here
				// and in startAlarm.
				AudioMgr.init(_context);
				Mp3.play(R.raw.ding, 3, false);
			}
			// 提醒tag连接成功
			if ( Settings.get(Const.KEY_CONNECT_TAG_ALARM, true))
			{
				BT.appendDataToSend(tagMac, "Alert=True");
			}
		}
		else if (newStatus == TagConnectStatus.Disconnected)
		{
			// The alarm fires only if both the saved record and BT's live tag still want the
			// connection, so a tag the user released or an unknown tag is ignored.
			DeviceInfo tagInfo = DBTable_DeviceList.getFirst(tagMac);
			if(tagInfo==null || !tagInfo._needConnect)
			{return;}
			Tag tag = BT.getTag(tagMac);
			if (tag==null)
			{return;}
			if(!tag._needConnect)
			{return;}
			
			// 手机断开连接报警
			if ( Settings.get(Const.KEY_DISCONN_PHONT_ALARM, true))
			{
				String tagName = DBTable_DeviceList.getTagName(tagMac);
				String title = String.format(_context.getString(R.string.alert_stopAlarm_title_tagLostConnection), tagName);
				// avoidRepeatAlarm is false, so a disconnect alarms even inside another alarm's 10
				// s window.
				startAlarm(title, false);
			}
			// 手机断开连接时记录丢失信息
			recordLost(tagMac);
		}
	}
	
	@Override
	public void onTagData(String tagMac, byte[] data_bytes, String data_string)
	{
		// Data from unsaved tags, or tags not meant to connect, is dropped.
		DeviceInfo tagInfo = DBTable_DeviceList.getFirst(tagMac);
		if(tagInfo==null || !tagInfo._needConnect)
		{return;}
		
		if (data_string.equals("Alert=True"))
		{
			// 找手机
			if(_enableFindPhone)	// 要启用找手机功能
			{
				// The timestamp moves only when an alarm fires. With an alarm at t=1000 ms, a
				// message at 1300 is dropped and one at 1600 alarms (600 > 500).
				if (System.currentTimeMillis() - _tmLastTagData > 500)
				{
					{
						String tagName = DBTable_DeviceList.getTagName(tagMac);
						String title = String.format(_context.getString(R.string.alert_stopAlarm_title_tagWantFindPhone), tagName);
						startAlarm(title, false);
					}
					_tmLastTagData = System.currentTimeMillis();
				}
				
			}
			Settings.get(Const.KEY_TAG_BUTTON_FUNCTION, "");
		}
	}
	@Override
	public void onDataSentToTag(String tagMac, byte[] data_bytes, String data_string)
	{}
	
	@Override
	public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi)
	{if(oldRssi==-255 || newRssi==-255) return;
		DeviceInfo tagInfo = DBTable_DeviceList.getFirst(tagMac);
		if(tagInfo==null || !tagInfo._needConnect)
		{return;}
		
		// Smooths the reading as 30% old plus 70% new, with the cast truncating toward zero. Old
		// -75 and new -62 give -22.5 + -43.4 = -65.9, which becomes -65.
		int rssi = (int)(oldRssi*0.3+newRssi*0.7);
		
		double distanceNow = BT.calculateDistance(rssi);	// 计算当前距离
		double safeDistance = Settings.get(Const.KEY_SAFE_DISTANCE, 10);	// 获取预警距离
		// While out of range, every RSSI update sends the alert and records a lost entry.
		// avoidRepeatAlarm true limits the alarm itself to one per 10 s window.
		if (distanceNow > safeDistance)
		{
			BT.appendDataToSend(tagMac, "Alert=True");
			// 提示信息
			String tagName = DBTable_DeviceList.getTagName(tagMac);
			String title = String.format(_context.getString(R.string.alert_stopAlarm_title_outRange), tagName);
			startAlarm(title, true);
			
			// 脱离预警范围时记录丢失信息
			recordLost(tagMac);
		}
	}

	//-----------------------------------------------------
	String _pendingAlertTitle = null;
	/**
	 * Together these tell whether a dialog is open and which activity owns it.
	 */
	boolean _isShowingAlert = false;
	Activity _alertActivity = null;
	/**
	 * Shows a title queued while no activity was available, then clears it.
	 */
	public void showPendingAlert()
	{
		if(_pendingAlertTitle!=null)
		{
			showPendingAlert(_pendingAlertTitle);
			_pendingAlertTitle = null;
		}
	}
	public void showPendingAlert(final String alertTitle)
	{
		// With no activity on screen only the latest title is kept, overwriting any earlier
		// pending one.
		Activity currActivity = ActivityMgr.getInstance().currentActivity();
		if(currActivity==null)
		{
			_pendingAlertTitle = alertTitle;
		}
		else
		{
			// A dialog is already on screen; the new title is dropped and the open dialog stays
			// until OK is pressed. A dialog whose screen was destroyed (gone from ActivityMgr) no
			// longer counts.
			if (_isShowingAlert && ActivityMgr.getInstance()._activities.contains(_alertActivity))
			{
				
			}
			else
			{
				_isShowingAlert = true;
				_alertActivity = currActivity;
				
				// The only way out is OK: it stops the alarm and clears the flag. The dialog is
				// not cancelable and the key listener swallows the search key.
				AlertDialog dlg = new AlertDialog.Builder(currActivity).
                        setIcon(android.R.drawable.ic_dialog_info).
                        setTitle(alertTitle).
                        setMessage(_context.getString(R.string.alert_stopAlarm_body)).								
                        setPositiveButton(_context.getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                        	@Override
                          public void onClick(DialogInterface dialog, int which)
                        	{
                        		stopAlarm();
	                        	dialog.dismiss();
	                        	_isShowingAlert = false;
                        	}
                       }).
                        create();
				dlg.setCancelable(false);
				dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// 拦截搜索键，防止对话框被关闭
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return true;
						}
						return false;
					}
				});
				dlg.show();
			}
		}
	}

	//-----------------------------------------------------
	private static boolean _isAlarming = false;
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, such as the main thread.
	 */
	public void startAlarm(final String alertTitle, boolean avoidRepeatAlarm)
	{
		// The alarm runs unless avoidRepeatAlarm is set while _isAlarming is true. Each run posts
		// its own reset, so with runs at 0 s and 4 s the flag clears at 10 s.
		if((avoidRepeatAlarm && _isAlarming) == false)
		{
			_isAlarming = true;
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					_isAlarming = false;
				}
			}, 10000);
			
			showPendingAlert(alertTitle);
			
			String ringName = Settings.get(Const.KEY_RING_NAME, Const.Ring01);
			// The ALARM_TIME setting sets the ring and vibration length, while the flash always
			// gets 10.
			int seconds = Settings.get(Const.KEY_ALARM_TIME, 10);
			//播放铃声
			AudioMgr.init(_context);
			Mp3.play(ringName, seconds, true);
			// 振动
			if ( Settings.get(Const.KEY_VIBRATE, true) )
			{ VibratorEx.vibrate(_context, seconds); }
			// 闪光灯
			if ( Settings.get(Const.KEY_FLASH_LIGHT, true) )
			{ FlashLight.startFlash(10); }
		}
	}
	/**
	 * Clearing the pending title keeps a queued dialog from appearing after the alarm is stopped.
	 * An open dialog and _isAlarming are left as they are.
	 */
	public void stopAlarm()
	{
		_pendingAlertTitle = null;
		
		Mp3.stop();//停止播放铃声
		VibratorEx.stop(_context);
		FlashLight.stopFlash();
	}
	
	//-----------------------------------------------------
	public void recordLost(String tagMac)
	{
		if(_phoneLatNow==0 && _phoneLngNow==0)
		{return;}
		
		// Index 0 is treated as the newest entry and the last index as the oldest, so the code
		// relies on getAll returning entries newest first.
		ArrayList<LostInfo> infos = DBTable_Lost.getAll(tagMac);
		
		if (infos.size() >0)
		{
			LostInfo lastLost = infos.get(0);
			// An entry under 10 s old is replaced rather than kept. With entries at 100 s and 50 s
			// and now at 105 s, the 100 s entry is deleted, leaving [50], and the insert gives
			// [105, 50].
			if (System.currentTimeMillis() - lastLost._timeTick < 10000)
			{
				DBTable_Lost.delete(lastLost._mac, lastLost._timeTick);
				infos.remove(lastLost);
			}
		}

		// Trims the oldest entries until fewer than 2 remain, so with the insert a tag keeps at
		// most two. Now at 200 s with [100, 50], the 50 s entry goes and the result is [200, 100].
		while(infos.size() >= 2)
		{
			LostInfo firstLost = infos.get(infos.size()-1);
			
			DBTable_Lost.delete(firstLost._mac, firstLost._timeTick);
			infos.remove(firstLost);
		}
		
		LostInfo info = new LostInfo();
		info._mac = tagMac;
		info._timeTick = System.currentTimeMillis();
		info._lat = _phoneLatNow;
		info._lng = _phoneLngNow;
		info._addr = _phoneAddrNow;
		DBTable_Lost.insert(info);
	}
}
