/*
 * Shows and edits the stored preferences for one Bluetooth tag and lets the user delete that tag
 * or every tag. onCreate takes the tag's MAC and name from the launching intent, initView binds
 * views and listeners, and reloadSettings paints every control from the Settings store. Each click
 * or seek change writes its Settings key at once and restyles the matching widget, so nothing
 * waits for a save step. The two selector methods both highlight a button and store that button's
 * value, which lets reloadSettings reuse them to snap odd stored values onto a known choice.
 * onTagData reacts to text replies from the tag.
 */
package cn.dalbenor.ala.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceInfo;
import cn.dalbenor.ala.db.DBTable_DeviceList;
import cn.dalbenor.ala.db.DBTable_Lost;
import cn.dalbenor.ala.utils.Settings;
import cn.dalbenor.ala.widget.Dialog_selectRing;
import cn.dalbenor.ala.widget.MessageBox;
import cn.dalbenor.lib.bluetooth.BT;

import java.util.List;

public class Activity_settings extends Activity_base implements View.OnClickListener {
	
	String TAG = "Activity_settings";
	Context mContext = this;
	
	/**
	 * Filled from the intent extra in onCreate and left as "" when the extra is absent; every BT
	 * and database call on this screen uses it as the tag key.
	 */
	String _tagMac = "";
	String _tagName = "";
	
	/**
	 * Lookups for the same layout ids happen only in initView, so every widget field here stays
	 * null until onCreate has run it.
	 */
	RelativeLayout rl_ringing,rl_del_tag,rl_location_hight,rl_location_less;
	Button btn_add, btn_decrease;
	ImageView iv_location_hight,iv_location_less;
	TextView tv_scope_lost, tv_ringing;
	SeekBar seekbar;
	
	RelativeLayout mRelatyoutRinging;
	Button _bnPhoneAlertWhenConnected;
	Button _bnPhoneAlertWhenDisconnected;
	Button _bnVibrateSwitch;
	Button _bnFlashLightSwitch;
	Button _bnAlertTimeLen_10seconds;
	Button _bnAlertTimeLen_2minuts;
	Button _bnAlertTimeLen_always;
	Button _bnReconnectTimeLen_Never;
	Button _bnReconnectTimeLen_Always;
	Button _bnReconnectTimeLen_10minutes;
	
	/**
	 * Once OK is pressed, the tag is taken out of the reconnect set, then out of the BT layer,
	 * then out of both tables. The screen closes before the toast appears, and the toast is built
	 * from the application context, so it is still shown.
	 */
	void showDlg_deleteThisTag()
	{
		String msg = String.format(getString(R.string.delete_this_tag_confirm_dialog_title), _tagName);
		MessageBox msgbox = new MessageBox(mContext, msg, 0);
		msgbox.setOkTextviewText(getString(R.string.ok));
		msgbox.setCancelTextviewText(getString(R.string.cancel));
		msgbox.setCancelable(true);		
		msgbox.settingDialogPostion(this);
		msgbox.setOkButtonLister(new View.OnClickListener() {	
	     	@Override
	        public void onClick(View view) {	     
	     		String msg = "";
	     		
	     		// Clearing need-connect before removeTag keeps the BT layer from treating the
	     		// removed tag as one it should reconnect to.
	     		BT.setNeedConnect(_tagMac, false);
	    		BT.removeTag(_tagMac);
	    		DBTable_DeviceList.delete(_tagMac);
	    		DBTable_Lost.delete(_tagMac);
	    		
	    		Activity_settings.this.finish();
	    		msg = String.format(getString(R.string.tag_is_deleted), _tagName);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();   		
	     	}
	     });
		msgbox.show();		
	}
	
	/**
	 * This applies the same four-step removal as showDlg_deleteThisTag to every row that
	 * DBTable_DeviceList.getAll returns, then confirms and closes the screen.
	 */
	void showDlg_deleteAllTags()
	{		
		String msg = mContext.getResources().getString(R.string.delete_all_tags_confirm_dialog_title);
		MessageBox msgbox = new MessageBox(mContext, msg, 0);
		msgbox.setOkTextviewText(mContext.getResources().getString(R.string.ok));
		msgbox.setCancelTextviewText(mContext.getResources().getString(R.string.cancel));
		msgbox.setCancelable(true);		
		msgbox.settingDialogPostion(this);
		
		msgbox.setOkButtonLister(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {	     
				// The list is read once before the loop, so deleting rows inside the loop does not
				// change what is iterated.
				List<DeviceInfo> tags = DBTable_DeviceList.getAll();
	    		for(DeviceInfo tag : tags)
	    		{
	    			BT.setNeedConnect(tag._mac, false);
	    			BT.removeTag(tag._mac);    			
	    			DBTable_DeviceList.delete(tag._mac);
	    			DBTable_Lost.delete(tag._mac);
	    		}
	    		
	    		String notice = getString(R.string.all_tags_are_deleted);
				Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();   		
	    		
	    		Activity_settings.this.finish();	    		 		
	     	}
	     });
		msgbox.show();		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_settings);
        
        // A missing extra gives "" instead of null, so String.format and the BT and database calls
        // never get a null tag key or name.
        _tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC) ? getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : "";
        _tagName = getIntent().hasExtra(Const.KEY_DEVICES_NAME) ? getIntent().getStringExtra(Const.KEY_DEVICES_NAME) : "";
        // The order matters because reloadSettings writes to views found by initView and also
        // attaches the click listener to the four toggle buttons. Without it those toggles would
        // not respond to clicks.
        initView();
        reloadSettings();
	}
	
	/**
	 * The lint check is silenced because R.id.rl_ringing is looked up twice, for both rl_ringing
	 * and mRelatyoutRinging.
	 */
	@SuppressLint("CutPasteId")
	/* Initialize views and listeners */
	void initView()
	{
		tv_ringing = (TextView)findViewById(R.id.tv_ringing);
		rl_ringing = (RelativeLayout)findViewById(R.id.rl_ringing);
		rl_ringing.setOnClickListener(this);

		rl_location_less = (RelativeLayout)findViewById(R.id.rl_location_less);
		rl_location_less.setOnClickListener(this);

		rl_location_hight = (RelativeLayout)findViewById(R.id.rl_location_hight);
		rl_location_hight.setOnClickListener(this);

		iv_location_hight = (ImageView)findViewById(R.id.iv_location_hight);
		iv_location_less = (ImageView)findViewById(R.id.iv_location_less);
		
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		// The bar is capped at 20 meters. btn_add also uses this maximum as its upper limit.
		seekbar.setMax(20);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {										
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// This fires for user drags and also for setProgress calls from reloadSettings and the
			// +/- buttons. Each of those paths therefore writes KEY_SAFE_DISTANCE again and
			// rewrites tv_scope_lost.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int safeDistance = seekBar.getProgress();
				Settings.set(Const.KEY_SAFE_DISTANCE, safeDistance);
				tv_scope_lost.setText(safeDistance + mContext.getResources().getString(R.string.meter));
			}
		});
		
		btn_add = (Button)findViewById(R.id.btn_add);
		btn_add.setOnClickListener(this);

		btn_decrease = (Button)findViewById(R.id.btn_decrease);
		btn_decrease.setOnClickListener(this);

		// tv_scope_lost is looked up only after the seek listener is attached, which works because
		// nothing moves the bar until reloadSettings runs.
		tv_scope_lost = (TextView)findViewById(R.id.tv_scope_lost);
		_bnPhoneAlertWhenConnected = (Button) findViewById(R.id.btn_link_notice_iphone_voice);
		_bnPhoneAlertWhenDisconnected = (Button) findViewById(R.id.btn_disconnect_notice_iphone_voice);
		_bnVibrateSwitch = (Button) findViewById(R.id.btn_vibration_switches);
		_bnFlashLightSwitch = (Button) findViewById(R.id.btn_flash_light_switches);
		
		_bnAlertTimeLen_10seconds = (Button) findViewById(R.id.btn_alarm_time_ten_seconds);
		_bnAlertTimeLen_10seconds.setOnClickListener(this);
		_bnAlertTimeLen_always = (Button) findViewById(R.id.btn_alarm_always);
		_bnAlertTimeLen_always.setOnClickListener(this);
		_bnAlertTimeLen_2minuts = (Button) findViewById(R.id.btn_alarm_two_mintues);
		_bnAlertTimeLen_2minuts.setOnClickListener(this);
		_bnReconnectTimeLen_Always = (Button) findViewById(R.id.btn_reconnection_always);
		_bnReconnectTimeLen_Always.setOnClickListener(this);		
		_bnReconnectTimeLen_Never = (Button) findViewById(R.id.btn_reconnection_never);
		_bnReconnectTimeLen_Never.setOnClickListener(this);
		_bnReconnectTimeLen_10minutes = (Button) findViewById(R.id.btn_reconnection_ten_mintues);
		_bnReconnectTimeLen_10minutes.setOnClickListener(this);
		
		mRelatyoutRinging = (RelativeLayout) findViewById(R.id.rl_ringing);
				
		/* Clear settings */
		findViewById(R.id.rl_clear_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// reloadSettings runs only when the map dialog is dismissed, so the controls show
				// the reset defaults only once that dialog closes.
				Settings.reset();
				
				showDlg_selectMap(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialogInterface) {
						reloadSettings();
					}
				});
			}
		});
		
		findViewById(R.id.rl_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {						
				finish();
			}
		});
		
		/* Delete this tag */
		this.findViewById(R.id.rl_del_this_tag).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				showDlg_deleteThisTag();
			}
		});
		
		/* Delete all tags */
		this.findViewById(R.id.rl_del_all_tags).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				showDlg_deleteAllTags();
			}
		});
	}
	
	@Override
    public void onTagData(String tagMac, byte[] data_bytes, String data_string) {
    	super.onTagData(tagMac, data_bytes, data_string);
    	// The match ignores case. On "ParamSaveOK" a "Reboot" command is queued for this screen's
    	// tag and the screen closes. On "ParamSaveFailed" the screen stays open so the user can
    	// retry. Any other text is left to the base class only.
    	if(data_string.equalsIgnoreCase("ParamSaveOK")) {
    		Toast.makeText(this, "Parameters are saved in the tag.", Toast.LENGTH_SHORT).show();
    		BT.appendDataToSend(_tagMac, "Reboot");
    		finish();
    	}
    	else if(data_string.equalsIgnoreCase("ParamSaveFailed")) {
    		Toast.makeText(this, "Failed to save, please try again !", Toast.LENGTH_SHORT).show();
    	}
    }
	
	/* Update the UI from the configuration */
	void reloadSettings()
	{
		// Each missing key defaults to true, so a fresh install shows all four switches on.
		initButtonSates(_bnPhoneAlertWhenConnected, Settings.get(Const.KEY_CONNECT_PHONE_ALARM, true));
		initButtonSates(_bnPhoneAlertWhenDisconnected, Settings.get(Const.KEY_DISCONN_PHONT_ALARM, true));
		initButtonSates(_bnVibrateSwitch, Settings.get(Const.KEY_VIBRATE, true));
		initButtonSates(_bnFlashLightSwitch, Settings.get(Const.KEY_FLASH_LIGHT, true));
		
		// If the key is unset this is 10. setProgress(10) then differs from the bar's initial 0,
		// so the seek listener fires and stores 10 back.
		int safeDistance = Settings.get(Const.KEY_SAFE_DISTANCE, 10);
		tv_scope_lost.setText(safeDistance + " " + mContext.getResources().getString(R.string.meter));
		seekbar.setProgress(safeDistance);
		
		// Passing the derived id through the click handler also writes the value back. For
		// example, a stored 30 matches neither 10 nor 120, so it maps to the always button and is
		// saved as -1.
		int alarmTimeSectionButtonId = getAlarmTimeSectionButtonId();
		onBnClick_AlarmTimeLen(alarmTimeSectionButtonId);
		int reconeSectionButtonId = getReconeSectionButtonId();
        onBnClick_ReconnectSection(reconeSectionButtonId);
        
        tv_ringing.setText(Settings.get(Const.KEY_RING_NAME, Const.Ring01));
        
        // "GaodeMap" marks the upper row and "GoogleMap" the lower row. An empty or unknown value
        // hides both check marks, which is what a reset leaves if no map is chosen.
        String locateMode = Settings.get(Const.KEY_MAP_CHOOSE, "");
        if (locateMode.equals("GaodeMap")){
        	iv_location_hight.setVisibility(View.VISIBLE);
        	iv_location_less.setVisibility(View.GONE);
		}else if (locateMode.equals("GoogleMap")){
			iv_location_less.setVisibility(View.VISIBLE);
			iv_location_hight.setVisibility(View.GONE);
		}else{
			iv_location_less.setVisibility(View.GONE);
			iv_location_hight.setVisibility(View.GONE);
		}
	}
	
	/**
	 * If the key is unset this is 600. Only 0 and 600 get their own buttons, and every other
	 * value, such as -1 or 300, selects the always button.
	 */
	int getReconeSectionButtonId() {
        int reconnectTimeLen = Settings.get(Const.KEY_RECONNECT_TIME, 600);
        if (0 == reconnectTimeLen) {
            return R.id.btn_reconnection_never;
        } else if (600 == reconnectTimeLen) {
            return R.id.btn_reconnection_ten_mintues;
        } else {
            return R.id.btn_reconnection_always;
        }
    }
	
	/**
	 * All three buttons are first reset to the unselected background and orange text, so at most
	 * one looks selected. An id outside the three cases leaves none highlighted and stores
	 * nothing.
	 */
	void onBnClick_ReconnectSection(int id_btn)
	{
		_bnReconnectTimeLen_Always.setBackgroundResource(R.drawable.btn_bg_03);
		_bnReconnectTimeLen_Always.setTextColor(mContext.getResources().getColor(R.color.color_FF750E));
		_bnReconnectTimeLen_10minutes.setBackgroundResource(R.drawable.btn_bg_02);
		_bnReconnectTimeLen_10minutes.setTextColor(mContext.getResources().getColor(R.color.color_FF750E));
		_bnReconnectTimeLen_Never.setBackgroundResource(R.drawable.btn_bg_01);
		_bnReconnectTimeLen_Never.setTextColor(mContext.getResources().getColor(R.color.color_FF750E));
    	switch(id_btn)
		{
	    	case R.id.btn_reconnection_never:
				_bnReconnectTimeLen_Never.setBackgroundResource(R.drawable.btn_bg_022);
				_bnReconnectTimeLen_Never.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
				// The stored seconds are 0 for never, 600 for ten minutes and -1 for always,
				// matching the mapping in getReconeSectionButtonId.
				Settings.set(Const.KEY_RECONNECT_TIME, 0);
				break;
			case R.id.btn_reconnection_ten_mintues:
				_bnReconnectTimeLen_10minutes.setBackgroundResource(R.drawable.btn_bg_023);
				_bnReconnectTimeLen_10minutes.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
				Settings.set(Const.KEY_RECONNECT_TIME, 600);
				break;
			case R.id.btn_reconnection_always:
				_bnReconnectTimeLen_Always.setBackgroundResource(R.drawable.btn_bg_024);
				_bnReconnectTimeLen_Always.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
				Settings.set(Const.KEY_RECONNECT_TIME, -1);
				break;
		}
	}
	
	/**
	 * If the key is unset this is 10 seconds. A stored 120 selects the two-minute button, and
	 * anything else, including -1, selects always.
	 */
	int getAlarmTimeSectionButtonId() {
        int alarmTimeLen = Settings.get(Const.KEY_ALARM_TIME, 10);
        if (10 == alarmTimeLen) {
            return R.id.btn_alarm_time_ten_seconds;
        } else if (120 == alarmTimeLen) {
            return R.id.btn_alarm_two_mintues;
        } else {
            return R.id.btn_alarm_always;
        }
    }

	/**
	 * This works like onBnClick_ReconnectSection: clear all three styles, then highlight one and
	 * store 10, 120 or -1 seconds. An unknown id highlights nothing and stores nothing.
	 */
	void onBnClick_AlarmTimeLen(int id_btn)
	{
		_bnAlertTimeLen_10seconds.setBackgroundResource(R.drawable.btn_bg_01);
		_bnAlertTimeLen_2minuts.setBackgroundResource(R.drawable.btn_bg_02);
		_bnAlertTimeLen_always.setBackgroundResource(R.drawable.btn_bg_03);
		_bnAlertTimeLen_10seconds.setTextColor(mContext.getResources().getColor(R.color.color_FF750E));
		_bnAlertTimeLen_2minuts.setTextColor(mContext.getResources().getColor(R.color.color_FF750E));
		_bnAlertTimeLen_always.setTextColor(mContext.getResources().getColor(R.color.color_FF750E));
		switch(id_btn)
		{
			case R.id.btn_alarm_time_ten_seconds:
				_bnAlertTimeLen_10seconds.setBackgroundResource(R.drawable.btn_bg_022);
				_bnAlertTimeLen_10seconds.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
				Settings.set(Const.KEY_ALARM_TIME, 10);
				break;
			case R.id.btn_alarm_two_mintues:
				_bnAlertTimeLen_2minuts.setBackgroundResource(R.drawable.btn_bg_023);
				_bnAlertTimeLen_2minuts.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
				Settings.set(Const.KEY_ALARM_TIME, 120);
				break;
			case R.id.btn_alarm_always:
				_bnAlertTimeLen_always.setBackgroundResource(R.drawable.btn_bg_024);
				_bnAlertTimeLen_always.setTextColor(mContext.getResources().getColor(R.color.color_FFFFFF));
				Settings.set(Const.KEY_ALARM_TIME, -1);
				break;
		}
	}
	
	/**
	 * Besides setting the on/off drawable, this is where the four toggle buttons get their click
	 * listener, so it must run before those buttons can work.
	 */
	void initButtonSates(Button button, boolean state)
	{
		button.setOnClickListener(this);
		if(state)
			button.setBackgroundResource(R.drawable.kaiguan_open);
		else
			button.setBackgroundResource(R.drawable.kaiguan_close);
	}
	
	@Override
	public void onClick(View view) {
		// Each toggle case below reads the current value (default true), inverts it and saves it
		// before redrawing, so the stored value and the image stay in step.
		boolean sw = false;
		int id = view.getId();
		switch(id) {
			case R.id.rl_right:
				finish();
				break;
			case R.id.btn_alarm_time_ten_seconds:
				onBnClick_AlarmTimeLen(R.id.btn_alarm_time_ten_seconds);
				break;
			case R.id.btn_alarm_two_mintues:
				onBnClick_AlarmTimeLen(R.id.btn_alarm_two_mintues);
				break;
			case R.id.btn_alarm_always:
				onBnClick_AlarmTimeLen(R.id.btn_alarm_always);
				break;		
			case R.id.btn_reconnection_never:
                onBnClick_ReconnectSection(R.id.btn_reconnection_never);
                break;
            case R.id.btn_reconnection_ten_mintues:
                onBnClick_ReconnectSection(R.id.btn_reconnection_ten_mintues);
                break;
            case R.id.btn_reconnection_always:
                onBnClick_ReconnectSection(R.id.btn_reconnection_always);
                break;
			case R.id.btn_add:
            {
                // The current value comes from Settings instead of the bar. It only goes up while
                // below the bar's maximum of 20, so 20 stays 20.
                int safeRange = Settings.get(Const.KEY_SAFE_DISTANCE, 10);
                if (safeRange < seekbar.getMax()) {
                    safeRange++;
                }
                Settings.set(Const.KEY_SAFE_DISTANCE, safeRange);
                tv_scope_lost.setText(safeRange
                        + mContext.getResources().getString(R.string.meter));
                // Because setProgress triggers onProgressChanged, the value is stored and the
                // label rewritten a second time.
                seekbar.setProgress(safeRange);
            }
                    break;
            case R.id.btn_decrease: {
                int safeRange = Settings.get(Const.KEY_SAFE_DISTANCE, 10);
                // The decrement stops at 1: a stored 1 stays 1, while a stored 5 becomes 4.
                // Dragging the bar can still reach 0.
                if (safeRange >= 2) {
                    safeRange--;
                }
                Settings.set(Const.KEY_SAFE_DISTANCE, safeRange);
                tv_scope_lost.setText(safeRange
                        + mContext.getResources().getString(R.string.meter));
                seekbar.setProgress(safeRange);
            }
                    break;				
			case R.id.rl_ringing:
				// Setting the field to null after show makes the next click build a new dialog.
				// The null check in getRingSelectDlg then always passes on this path.
				if(ringDlg == null)
					ringDlg = getRingSelectDlg();
				ringDlg.show();
				ringDlg = null;
				break;
			case R.id.rl_location_hight:
			{
				iv_location_hight.setVisibility(View.VISIBLE);
				iv_location_less.setVisibility(View.GONE);
				Settings.set(Const.KEY_MAP_CHOOSE, "GaodeMap");
				// The map choice is stored before ensureLocateServiceRunning is called, so
				// anything that reads KEY_MAP_CHOOSE afterwards sees the new value.
				ensureLocateServiceRunning();
			}
				break;
			case R.id.rl_location_less:
			{
				iv_location_less.setVisibility(View.VISIBLE);
				iv_location_hight.setVisibility(View.GONE);
				Settings.set(Const.KEY_MAP_CHOOSE, "GoogleMap");
				ensureLocateServiceRunning();
			}
				break;
			case R.id.btn_link_notice_iphone_voice:
				sw = !Settings.get(Const.KEY_CONNECT_PHONE_ALARM, true);
				Settings.set(Const.KEY_CONNECT_PHONE_ALARM, sw);
				if(sw)
					_bnPhoneAlertWhenConnected.setBackgroundResource(R.drawable.kaiguan_open);
				else
					_bnPhoneAlertWhenConnected.setBackgroundResource(R.drawable.kaiguan_close);
				break;
			case R.id.btn_disconnect_notice_iphone_voice:
				sw = !Settings.get(Const.KEY_DISCONN_PHONT_ALARM, true);
				Settings.set(Const.KEY_DISCONN_PHONT_ALARM, sw);
				if(sw)
					_bnPhoneAlertWhenDisconnected.setBackgroundResource(R.drawable.kaiguan_open);
				else
					_bnPhoneAlertWhenDisconnected.setBackgroundResource(R.drawable.kaiguan_close);
				break;
			case R.id.btn_vibration_switches:
				sw = !Settings.get(Const.KEY_VIBRATE, true);
				Settings.set(Const.KEY_VIBRATE, sw);
				if(sw)
					_bnVibrateSwitch.setBackgroundResource(R.drawable.kaiguan_open);
				else
					_bnVibrateSwitch.setBackgroundResource(R.drawable.kaiguan_close);
				break;
			case R.id.btn_flash_light_switches:
				sw = !Settings.get(Const.KEY_FLASH_LIGHT, true);
				Settings.set(Const.KEY_FLASH_LIGHT, sw);
				if(sw)
					_bnFlashLightSwitch.setBackgroundResource(R.drawable.kaiguan_open);
				else
					_bnFlashLightSwitch.setBackgroundResource(R.drawable.kaiguan_close);
				break;
		}
	}
	
	Dialog_selectRing ringDlg = null;
	/**
	 * The dialog is created with tv_ringing and positioned against this activity. The cast is
	 * valid because mContext is the activity itself.
	 */
	Dialog_selectRing getRingSelectDlg()
	{
		if(ringDlg == null) {
			ringDlg = new Dialog_selectRing(mContext, R.style.public_dialog_style);
			ringDlg.set_tvRingName(tv_ringing);
			Activity activity = (Activity)mContext;
			ringDlg.settingDialogPostion(activity);
		}
		return ringDlg;
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
