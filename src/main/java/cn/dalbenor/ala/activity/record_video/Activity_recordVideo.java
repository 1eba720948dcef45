/*
 * Records MP4 video from a device camera into the recorded-video folder while showing a live
 * preview on a surface view. onCreate picks a back camera and builds the views, and the surface
 * callbacks open and release the camera for the preview. The record button, or an alert from the
 * matching tag through onTagData, toggles between two methods. startRecord reopens the camera,
 * configures the static MediaRecorder and starts a seconds timer. stopRecord stops the recorder
 * and asks the media scanner to index the file. A null _mediaRecorder means nothing is recording,
 * and the paths that end recording release it and set it back to null.
 */
package cn.dalbenor.ala.activity.record_video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.Activity_base;
import cn.dalbenor.ala.data.Const;
import cn.dalbenor.lib.PathHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class Activity_recordVideo extends Activity_base implements SurfaceHolder.Callback, android.view.View.OnClickListener
{
	// layout controls
	ImageView _ivBack, _ivSelectCamera, _ivSetFlashLight, _ivPhotoCategory, _ivTakePhoto;
	Button _bnStartRecord;
	TextView _tvTimer;
	Context mContext = this;
	SurfaceView _svVideoPreview;
	SurfaceHolder _surfaceHolder;

	// camera related
	Camera _camera;
	/**
	 * Index passed to Camera.open. onCreate points it at the first back-facing camera, and
	 * changeCamera cycles it.
	 */
	int _cameraIndex = 0;
	/**
	 * True while _camera is running a preview. startRecord uses it to release the preview camera
	 * before opening the camera again.
	 */
	boolean _isPreview = false;
	String filepath = "";
	int orientationDisplay = 0;
	/**
	 * Rotation hint in degrees that is written into the recorded file. initCameraForRecording sets
	 * it to 270 for a front camera and 90 for a back camera.
	 */
	int orientationSaveFile = 0;
	/**
	 * Static, so it is shared by every instance of this activity. onClick checks it for null to
	 * decide between starting and stopping a recording.
	 */
	static MediaRecorder _mediaRecorder;

	int mHour = 0;
	int mMinute = 0;
	int mSecond = 0;

	/**
	 * Wall-clock milliseconds at which the current recording started. It also serves as the output
	 * file name.
	 */
	long _tickWhenStartRecord = -1;
	Timer mTimer;
	Handler mHandler = new Handler(Looper.getMainLooper());
	String _path;
	/**
	 * Time of the last tag alert that was acted on, used by the 500 ms debounce in onTagData.
	 */
	long _tmLastTagData = 0;
	String _tagMac;
	String _tagName;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Falls back to a fixed string when the intent carries no MAC. onTagData compares incoming
		// tags against this value without regard to case.
		_tagMac = getIntent().hasExtra(Const.KEY_DEVICES_MAC) ? getIntent().getStringExtra(Const.KEY_DEVICES_MAC) : "LOVE";
		_tagName = getIntent().hasExtra(Const.KEY_DEVICES_NAME) ? getIntent().getStringExtra(Const.KEY_DEVICES_NAME) : "LOVE";				
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.activity_camera);
		initView();
		
		selectBackCamera();
		orientationDisplay = 90;
		orientationSaveFile = 90;

		// make sure the folder for recorded videos exists
		File path = new File(PathHelper.getRecordedVideoFolderPath());
		if (!path.isDirectory())
			path.mkdirs();
	}

	/** Select the back camera if the device has one */
	void selectBackCamera()
	{
		// If there is no back camera, _cameraIndex keeps its default of 0, the first camera.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				_cameraIndex = i;
				break;
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// While this screen is visible, the service's find-phone feature is switched off. onPause
		// switches it back on.
		if(MainService.getInstance() != null) MainService.getInstance().EnableFindPhone(false);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Any running recording ends when the activity leaves the foreground. With no recorder,
		// stopRecord only resets the controls.
		stopRecord();
		if(MainService.getInstance() != null) MainService.getInstance().EnableFindPhone(true);
	}

	/** Initialize view */
	void initView()
	{
		_ivBack = (ImageView) findViewById(R.id.iv_back);
		_ivBack.setOnClickListener(this);
		_ivSelectCamera = (ImageView) findViewById(R.id.iv_selectCamera);
		_ivSelectCamera.setOnClickListener(this);
		_ivSetFlashLight = (ImageView) findViewById(R.id.iv_selectFlashLight);
		_ivSetFlashLight.setOnClickListener(this);
		_ivPhotoCategory = (ImageView) findViewById(R.id.iv_imageCatagory);
		_ivPhotoCategory.setVisibility(View.INVISIBLE);
		_svVideoPreview = (SurfaceView) findViewById(R.id.surfaceView);

		_bnStartRecord = (Button) findViewById(R.id.btn_recordVideo);
		_bnStartRecord.setOnClickListener(this);
		_bnStartRecord.setBackgroundResource(R.drawable.button_paizhao_dianji);
		_ivTakePhoto = (ImageView) findViewById(R.id.iv_takePhoto);
		_ivTakePhoto.setImageResource(R.drawable.xiangji);
		_ivTakePhoto.setOnClickListener(this);
		_ivTakePhoto.setVisibility(View.INVISIBLE);
		_surfaceHolder = _svVideoPreview.getHolder();
		_surfaceHolder.addCallback(this);
		_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		_tvTimer = (TextView) findViewById(R.id.tv_time);
		_tvTimer.setVisibility(View.INVISIBLE);
	}

	/** Start camera preview */
	void startPreview()
	{
		try
		{
			_camera = Camera.open(_cameraIndex);
		}
		catch(Exception e)
		{
			// When the camera cannot be opened, _camera stays as it was and the preview is not
			// started.
			Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
			return;
		}
		adjustCameraOrientationForDisplay();
		try
		{
			_camera.setPreviewDisplay(_surfaceHolder);
		}
		catch (IOException e)
		{
			Toast.makeText(mContext, "_camera.setPreviewDisplay(_surfaceHolder)  failed", Toast.LENGTH_SHORT).show();

		}
		_camera.startPreview();
		_isPreview = true;
		adjustSurfaceViewSizeForDisplay();
	}

	/** Stop camera preview*/
	void stopPreview()
	{
		if (_camera != null)
		{
			_camera.stopPreview();
			// Releasing the camera lets MediaRecorder or a later Camera.open take it. Setting
			// _camera to null lets surfaceCreated open it again.
			_camera.release();
			_camera = null;
		}
		_isPreview = false;
	}

	/** Change camera to default (usually back) or front camera */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	void changeCamera()
	{
		// The recorder is bound to the old camera, so it is released before the index changes.
		if (_mediaRecorder != null) _mediaRecorder.release();
		_mediaRecorder = null;
		// The index wraps to the first camera: with two cameras it goes 0, 1, 0.
		_cameraIndex++;
		if (_cameraIndex >= Camera.getNumberOfCameras())
			_cameraIndex = 0;

		// not initialize surface again, just restart it
		stopPreview();
		startPreview();
	}

	void adjustCameraOrientationForDisplay()
	{
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(_cameraIndex, info);
		if (info.facing == CameraInfo.CAMERA_FACING_BACK)
			orientationDisplay = 90;
		else if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
			orientationDisplay = 90;
		_camera.setDisplayOrientation(orientationDisplay);
	}

	@SuppressWarnings("deprecation")
	void adjustSurfaceViewSizeForDisplay()
	{
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		_surfaceHolder = holder;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		_surfaceHolder = holder;
		// The camera is opened here only if no other path has already opened it.
		if (_camera == null)
		{
			try
			{
				try
				{
					_camera = Camera.open(_cameraIndex);
				}
				catch(Exception e)
				{
					Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
					return;
				}
				_camera.setDisplayOrientation(orientationDisplay);
				_camera.setPreviewDisplay(holder);
				_camera.startPreview();
				_isPreview = true;
			}
			catch (IOException e)
			{
				Toast.makeText(mContext, "Can not connect the camera, please restart your mobile phone !", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The camera is released as soon as its preview surface goes away.
		stopPreview();
		_svVideoPreview = null;
	}

	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.iv_selectFlashLight:
			_ivSetFlashLight.setImageResource(R.drawable.shanguangdeng_guanbi);
			break;
		case R.id.iv_selectCamera:
			changeCamera();
			break;
		case R.id.btn_recordVideo:
			// A null recorder starts a recording. Otherwise the recording stops and the activity
			// closes, so each recording ends this screen.
			if (_mediaRecorder == null) startRecord();
			else
			{
				stopRecord();
				finish();
			}
			break;
		default:
			break;
		}
	}


	@Override
	public void onTagData(String tagMac, byte[] data_bytes, String data_string)
	{
		super.onTagData(tagMac, data_bytes, data_string);
		if(tagMac.equalsIgnoreCase(_tagMac))
		{
			// an alert from the tag toggles recording, ignoring repeats within 500 ms
			if(data_string.equals("Alert=True") && System.currentTimeMillis() - _tmLastTagData > 500)
			{
				// The click goes through onClick, so a tag alert toggles recording exactly as the
				// button does. For example, alerts at 1000 ms and 1300 ms act only once, because
				// 300 is not more than 500.
				_bnStartRecord.performClick();
				_tmLastTagData = System.currentTimeMillis();                        
			}
		}       
	}

	@SuppressLint("NewApi")
	void initCameraForRecording()
	{
		// If a recorder already exists, its settings are kept and nothing is rebuilt.
		if (_mediaRecorder != null) return;
		List<Camera.Size> list = _camera.getParameters().getSupportedVideoSizes();
		// Falls back to the preview sizes when the camera reports no separate list of video sizes.
		if (list == null)
			list = _camera.getParameters().getSupportedPreviewSizes();

		// pick the largest supported size
		long maxSizeTemp = 0;
		int indexOfMax = -1;
		for(int k = 0; k < list.size(); k++)
		{
			Camera.Size size = list.get(k);
			// The size with the largest pixel area wins. For example, 1920x1080 (2,073,600) beats
			// 1280x720 (921,600). On equal areas the first one in the list is kept.
			if(size.width * size.height > maxSizeTemp)
			{
				maxSizeTemp = size.width * size.height;
				indexOfMax = k;
			}
		}
		int widthOfMax = list.get(indexOfMax).width;
		int heightOfMax = list.get(indexOfMax).height;
		
		_camera.stopPreview();
		// Unlocking hands the camera to MediaRecorder. It has to come after stopPreview and before
		// setCamera.
		_camera.unlock();
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(_cameraIndex, info);
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
			orientationSaveFile = 270;
		else if (info.facing == CameraInfo.CAMERA_FACING_BACK)
			orientationSaveFile = 90;

		_mediaRecorder = new MediaRecorder();
		_mediaRecorder.setCamera(_camera);
		// MediaRecorder requires the sources to be set before the output format, and the format
		// before the size, frame rate and encoders. This order must be kept.
		_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		_mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		_mediaRecorder.setOrientationHint(orientationSaveFile);
		_mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		_mediaRecorder.setVideoSize(widthOfMax, heightOfMax);

		_mediaRecorder.setVideoFrameRate(15);
		
		_mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		_mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// The recorder draws its preview onto the same surface the camera preview used.
		_mediaRecorder.setPreviewDisplay(_surfaceHolder.getSurface());
	}

	void startTimer()
	{
		mMinute = 0;
		mSecond = 0;
		mTimer = new Timer();
		_tvTimer.setText("00:00");
		// The first tick fires after 1000 ms and then once every 1000 ms.
		mTimer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				// This runs on the Timer's own thread, so the text update is posted to the main
				// looper. For example, after 75 ticks the label reads 01:15.
				mSecond++;
				if (mSecond == 60)
				{
					mSecond = 0;
					mMinute++;
				}
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						_tvTimer.setText(String.format("%02d:%02d", mMinute, mSecond));
					}
				});
			}

		}, 1000, 1000);
	}

	void stopTimer()
	{
		if (mTimer != null)
		{
			// A cancelled Timer cannot be reused, so startTimer creates a new one each time.
			mTimer.cancel();
			mTimer = null;
		}
	}

	@SuppressLint("NewApi")
	void startRecord()
	{
		// The preview camera is released here, because the next step opens the same camera again.
		if (_isPreview) stopPreview();
		try
		{
			_camera = Camera.open(_cameraIndex);
		}
		catch(Exception e)
		{
			Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
			return;
		}
		_camera.setDisplayOrientation(orientationDisplay);
		initCameraForRecording();
		try
		{
			_tickWhenStartRecord = System.currentTimeMillis();
			// The file name is the start time in milliseconds, as <millis>.mp4, inside the
			// recorded-video folder.
			_path = PathHelper.getRecordedVideoFolderPath() + "/" + _tickWhenStartRecord	+ ".mp4";
			_mediaRecorder.setOutputFile(_path);
			// prepare must succeed before start. A failure in either one lands in the catch below.
			_mediaRecorder.prepare();
			_mediaRecorder.start();
			startTimer();
			_tvTimer.setVisibility(View.VISIBLE);
			// Switching cameras is disabled during recording, because changeCamera would release
			// the active recorder.
			_ivSelectCamera.setEnabled(false);
			_ivTakePhoto.setEnabled(false);
			// The record button stays enabled while recording, so a second press stops it.
			_bnStartRecord.setEnabled(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The failed recorder is released and the camera taken back, so the next press records again.
			_mediaRecorder.release();
			_mediaRecorder = null;
			stopPreview();
			startPreview();
			_tvTimer.setVisibility(View.INVISIBLE);
			_ivSelectCamera.setEnabled(true);
			_ivTakePhoto.setEnabled(true);
			_bnStartRecord.setEnabled(true);
		}
	}

	void stopRecord()
	{
		try
		{
			// The controls are reset before anything that can throw, so they return to idle even
			// when stop fails.
			_tvTimer.setVisibility(View.INVISIBLE);
			_ivSelectCamera.setEnabled(true);
			_ivTakePhoto.setEnabled(true);
			_bnStartRecord.setEnabled(true);
			if (_mediaRecorder != null)
			{
				stopTimer();
				// stop() throws if it is called very soon after start(), before any data was
				// written. The catch below then releases and clears the recorder and deletes the
				// unfinished file.
				_mediaRecorder.stop();
				_mediaRecorder.release();
				_mediaRecorder = null;

				// let the media scanner index the new video
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				// The scan uses _path, which startRecord set for this recording.
				Uri uri = Uri.fromFile(new File(_path));
				scanIntent.setData(uri);
				sendBroadcast(scanIntent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (_mediaRecorder != null)
			{
				_mediaRecorder.release();
				_mediaRecorder = null;
				new File(_path).delete();
				Toast.makeText(mContext, "Recording failed, video not saved.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public String format(int number)
	{
		String rst = number + "";
		if (rst.length() == 1) rst = "0" + rst;
		return rst;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The static recorder is released when the activity is destroyed, so it does not outlive
		// this screen.
		if (_mediaRecorder != null)
		{
			_mediaRecorder.release();
			_mediaRecorder = null;
		}
	}
}
