/*
 * Plays a single audio file whose path comes from the recordFilePath intent extra, reusing the
 * recording layout with the list button hidden. onCreate starts playback by programmatically
 * clicking the play image, which is itself invisible. startPlay prepares a MediaPlayer and starts
 * a one-second Timer, and isPlaying is true exactly while that timer exists. Playback completion,
 * a second click, or onDestroy all reach stopPlay, which cancels the timer and releases the
 * player.
 */
package cn.dalbenor.ala.activity.record_audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.Activity_base;

import java.util.Timer;
import java.util.TimerTask;

public class Activity_audioPlay extends Activity_base implements View.OnClickListener{
	public Context mContext = this;

	ImageView ivPlay;
	RelativeLayout rlBack;
	TextView tvTitle;
	TextView tvTimer;

	int mMinute;
	int mSecond;
	Timer mTimer;
	Handler mHandler = new Handler(Looper.getMainLooper());
	MediaPlayer mMediaPlayer;
	String _mediafilePath;

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		initView();
		if(getIntent().hasExtra("recordFilePath")){
			_mediafilePath = getIntent().getStringExtra("recordFilePath");
			// An empty path skips playback; a missing extra leaves _mediafilePath null and nothing
			// starts.
			if(!_mediafilePath.equals(""))
				ivPlay.performClick();
		}
	}

	void initView(){
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.play_audio_play));

		tvTimer = (TextView) findViewById(R.id.tvTimer);

		ivPlay = (ImageView) findViewById(R.id.iv_record);
		ivPlay.setOnClickListener(this);
		// Hidden, so the user cannot toggle playback; only the performClick in onCreate starts it.
		ivPlay.setVisibility(View.INVISIBLE);

		findViewById(R.id.rl_list).setVisibility(View.INVISIBLE);
	}

	boolean isPlaying(){
		// mTimer is set only after prepare and start succeed, so a failed startPlay leaves this
		// false.
		return mTimer != null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:{
			finish();
			break;
		}
		case R.id.iv_record:{
			if(!isPlaying()){
				startPlay(_mediafilePath);
			}else{
				stopPlay();
			}
			break;
		}
		}
	}

	void startPlay(String filePath) {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(filePath);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// The completion callback is forwarded to the main-looper handler so that
					// stopPlay and its image update run on the UI thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							stopPlay();
						}
					});
				}
			});

			mMediaPlayer.prepare();
			mMediaPlayer.start();
			startTimer();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "Can not play this audio file.", Toast.LENGTH_SHORT).show();
		}
	}

	void stopPlay(){
		// The null check makes repeated calls harmless, for example completion followed by
		// onDestroy.
		if(mMediaPlayer != null){
			try{
				stopTimer();
				mMediaPlayer.release();
				mMediaPlayer = null;
				ivPlay.setImageResource(R.drawable.btn_record_video_start);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	void startTimer(){
		mMinute = mSecond = 0;
		mTimer = new Timer();
		tvTimer.setText("00:00");
		// A delay of 0 runs the first tick at once, so the display jumps to 00:01 immediately;
		// after 60 ticks mSecond wraps to 0 and the display shows 01:00.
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
						ivPlay.setImageResource(R.drawable.btn_record_video_start);
					}
				});
			}
		}, 0, 1000);
	}

	void stopTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
	@Override
	protected void onDestroy() {
		// Ensures the player is released and the timer thread cancelled if the page closes
		// mid-playback.
		stopPlay();
		super.onDestroy();
	}
	
}
