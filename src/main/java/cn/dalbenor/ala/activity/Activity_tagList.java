/*
 * Shows the saved devices in a list and keeps that list redrawn while the screen is visible. The
 * rows come from DBTable_DeviceList.getAll() when the views are built and again on every resume. A
 * Timer started in onResume has the adapter redraw once a second on the main thread until onPause
 * cancels it. Resuming also makes sure MainService is running and turns its find-phone mode on.
 * The back key opens a dialog that either closes only this screen or stops the service and ends
 * the process.
 */
package cn.dalbenor.ala.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalbenor.ala.DalbenorAlarmApplication;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.adpter.Adapter_tagList;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.lib.Shortcut;
import cn.dalbenor.lib.util.ServiceHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_tagList extends Activity_base implements OnClickListener{
	Context mContext = this;
	
	ListView _lvDevices;
	TextView _tvNotice;
	
	Adapter_tagList _deviceListAdapter = null;
	void initView(){
		_lvDevices= (ListView)findViewById(R.id.lv_devices);
		findViewById(R.id.rl_left).setOnClickListener(this);
		findViewById(R.id.rl_right).setOnClickListener(this);
		List<DeviceInfo> infos = DBTable_DeviceList.getAll();
		_deviceListAdapter = new Adapter_tagList(infos, mContext);
		_lvDevices.setAdapter(_deviceListAdapter);
		
		_tvNotice = (TextView)findViewById(R.id.tv_notice_connect_failed);
		// Hides the connect-failed notice 5000 ms after the views are built; it is posted to the
		// main looper because views may only be touched there.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				_tvNotice.setVisibility(View.GONE);
			}
		}, 5000);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_devices_list);
		
		this.initView();
		Shortcut.Create(this, this, R.mipmap.ic_launcher, R.string.app_name);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling stops the redraws while hidden; onResume builds a new Timer because a
		// cancelled java.util.Timer cannot be scheduled again.
		_timer_refreshListDisplay.cancel();
		_timer_refreshListDisplay = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ServiceHelper.ensureServiceRunning(this, MainService.class);
		// The service instance is null-checked, so if it is not up yet, find-phone is not enabled
		// on this resume.
		if(MainService.getInstance()!=null)MainService.getInstance().EnableFindPhone(true);
		
		// The adapter is rebuilt from the database on every resume, so rows written while this
		// screen was hidden show up.
		_deviceListAdapter = new Adapter_tagList(DBTable_DeviceList.getAll(), mContext);
		_lvDevices.setAdapter(_deviceListAdapter);
		
		_timer_refreshListDisplay = new Timer();
		// With delay 0 and period 1000, the first redraw runs at once and then every second; the
		// task runs on the Timer's own thread, so the redraw is posted to the main looper.
		_timer_refreshListDisplay.schedule(new TimerTask() {
			@Override
			public void run() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						_deviceListAdapter.notifyDataSetChanged();
					}
				});
			}
		}, 0, 1000);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final Dialog dlg = new Dialog(this, R.style.public_dialog_style);
			dlg.setContentView(R.layout.dlgview_exit_confirm);
			
			Button bnRunInBackground = (Button)dlg.findViewById(R.id.bn_runInBackground);
			Button bnExit = (Button)dlg.findViewById(R.id.bn_Exit);

			// Closes only this activity and leaves MainService running.
			bnRunInBackground.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dlg.dismiss();
					finish();
				}
			});

			bnExit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Stops MainService through the application context, closes the dialog and the
					// activity, then System.exit(0) ends the whole process.
					DalbenorAlarmApplication app=DalbenorAlarmApplication.sharedInstance();  
					Intent sericeIntent=new Intent(app,MainService.class);  
					app.stopService(sericeIntent);  
					dlg.dismiss();
					finish();
					System.exit(0);
				}
			});

			dlg.show();
		}
		// Returns false for every key, including back after the dialog has been shown.
		return false;
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// rl_left opens Activity_about and rl_right opens Activity_addTag; any other id does
		// nothing.
		switch(v.getId()){
		case R.id.rl_left:
			intent.setClass(mContext, Activity_about.class);
			startActivity(intent);
			break;
		case R.id.rl_right:
			intent.setClass(mContext, Activity_addTag.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Created in onResume and nulled in onPause, so it is only non-null while the screen is
	 * resumed.
	 */
	Timer _timer_refreshListDisplay;
}
