package cn.dalbenor.ala.activity.record_audio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.Activity_base;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.utils.Utils;
import cn.dalbenor.lib.PathHelper;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recording audio. Then you can choose to list the recorded files.<br/>
 * Find-phone is disabled while this page is in the foreground.<br/>
 * Audio files are saved in the recorded audio folder as xxxx.wav<br/>
 * (where xxxx is the tick when recording started) and renamed with date
 * and duration when recording stops.
 * */
public class Activity_recordAudio extends Activity_base implements View.OnClickListener{
	public Context mContext = this;

	/** views*/
	ImageView ivRecord; //Used to start or stop recording
	RelativeLayout rlBack; //short for rl_back
	TextView tvTitle; //title of the page
	TextView tvTimer; //shows the elapsed recording time
	RelativeLayout rlList; //short for rl_list; used to list the recorded audio files

	Util_mediaRecord mExtAudioRecorder; //The recorder for recording audio
	int mMinute; // for timer. minutes part
	int mSecond; // for timer. Second part
	Timer mTimer; // for timer
	long _tickWhenStartRecord = -1; //the tick when user clicks the button for recording audio

	Handler mHandler = new Handler(Looper.getMainLooper()); //handler to delegate ui operaions 

	String _tagMac; //the mac address of the tag
	String _tagName; //the name of the tag
	
	long _tmLastTagData = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		// Without a tag address in the intent, the placeholder value is used, so tag alerts will
		// not match unless a tag reports that exact address.
		_tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC) ? getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : "LOVE";
		_tagName = getIntent().hasExtra(Const.KEY_DEVICES_NAME) ? getIntent().getStringExtra(Const.KEY_DEVICES_NAME) : "LOVE";
		initView();
		mExtAudioRecorder = Util_mediaRecord.getIntance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Find-phone is turned off while this page is in the foreground and turned back on in
		// onPause; the service may not be running, hence the null check.
		if(MainService.getInstance() != null)
			MainService.getInstance().EnableFindPhone(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(MainService.getInstance() != null)
			MainService.getInstance().EnableFindPhone(true);
	}

	/*********************************************************
	 * ↓↓↓↓↓↓↓↓ Private Functions and supplimentary functions ↓↓↓↓↓↓↓↓↓
	 */
	
	/*
	 * Find views
	 * Hook up with event listeners
	 * */
	void initView(){
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.record_audio_activity_title));

		tvTimer = (TextView) findViewById(R.id.tvTimer);

		ivRecord = (ImageView) findViewById(R.id.iv_record);
		ivRecord.setOnClickListener(this);

		rlList = (RelativeLayout) findViewById(R.id.rl_list);
		rlList.setOnClickListener(this);
	}

	/*
	 * Whether this recorder is during recording audio
	 * */
	boolean isRecording(){
		// The timer doubles as the recording flag: it is created when recording starts and cleared
		// when it stops.
		return mTimer != null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:{ //Back to the previous page
			finish();
			break;
		}
		case R.id.rl_list:{ //Lists the recorded audios
			Intent intent = new Intent(mContext, Activity_audioList.class);
			startActivity(intent);
			break;
		}
		case R.id.iv_record:{
			if(!isRecording()){
				startRecord();
				ivRecord.setImageResource(R.drawable.btn_record_video_stop);
			}else{
				stopRecord();
				ivRecord.setImageResource(R.drawable.btn_record_video_start);
			}
			break;
		}
		}
	}

	void startRecord() {
		String folder = PathHelper.getRecordedAudioFolderPath();
		File fFolder = new File(folder);
		if(!fFolder.isDirectory()){
			fFolder.mkdirs();
		}

		// This tick names the file now and is reused in stopRecord to find the file again, so it
		// must not change until recording stops.
		_tickWhenStartRecord = System.currentTimeMillis();
		startTimer();
		String mFileSavePath = folder + "/" + _tickWhenStartRecord + ".wav";
		mExtAudioRecorder.start(mFileSavePath);
	}

	void stopRecord(){
		stopTimer();
		mExtAudioRecorder.stop();

		// The final name has the form <tick>&&<date>@@<min>:<sec>.wav, which Activity_audioList
		// splits on "&&", "@@" and ".wav"; changing these markers breaks the list.
		String fileName = _tickWhenStartRecord + "";
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String date = fmt.format(curDate);
		// No zero padding, so 65 seconds becomes "1:5".
		String timeLen = String.format("%d:%d", mMinute, mSecond);
		String finalName = fileName + "&&" + date + "@@" + timeLen + ".wav";
		Utils.renameFile(PathHelper.getRecordedAudioFolderPath(), _tickWhenStartRecord + ".wav", finalName);
	}

	void startTimer(){
		mMinute = mSecond = 0;
		mTimer = new Timer();
		tvTimer.setText("00:00");
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mSecond++;
				if(mSecond == 60){
					mSecond = 0;
					mMinute++;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						tvTimer.setText(String.format("%02d:%02d", mMinute, mSecond));
					}
				});
			}
		}, 1000, 1000);
	}

	void stopTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Runs even when nothing is recording; it then stops the recorder again and renames a file
		// based on the last start tick, or -1 if recording never started.
		stopRecord();
		super.onDestroy();
	}

	@Override
	public void onTagData(String tagAddress, byte[] data_bytes, String data_string) {
		super.onTagData(tagAddress, data_bytes, data_string);
		if(tagAddress.equalsIgnoreCase(_tagMac) 
				&& data_string.equals("Alert=True")
				&& System.currentTimeMillis() - _tmLastTagData > 500){
			// Goes through the same click path as the on-screen button so the icon and recording
			// state stay in step.
			ivRecord.performClick();
			_tmLastTagData = System.currentTimeMillis();
		}
	}
}
